/*
 * Sends an encrypted order blob to a server script over HTTP on its own thread and reports
 * progress to observers, with the applet registered as the first observer. The constructor
 * resolves the target URL, stores the order data and starts the thread. run then calls
 * initTransfer, connect, sendRecord, readResponse and closeStreams in that order. Progress goes
 * out as applet phrases and failures as the IOException itself. After a failed attempt the thread
 * blocks in awaitMode until another thread calls setMode: MODE_REPEAT retries the whole sequence
 * and MODE_ABORT ends the thread.
 */
package COM.Talmeto.Catalog;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Observable;
import java.util.Observer;

public class OrderRecordSender
    extends Observable
    implements Runnable
{

    protected Thread transferThread;
    protected boolean complete;
    /**
     * Written by setMode on a caller's thread and reset by run before each attempt; MODE_IDLE
     * means no decision has been made yet.
     */
    protected int transferMode;
    private static final int MODE_IDLE = 0;
    public static final int MODE_REPEAT = 1;
    public static final int MODE_ABORT = 2;
    protected URL targetUrl;
    protected OutputStream requestStream;
    protected DataInputStream responseStream;
    protected byte blob[];
    protected URLConnection connection;
    protected boolean connected;
    protected String orderNumber;
    protected String shopId;
    protected int sequence;
    protected CardPaymentApplet applet;

    public OrderRecordSender(String userUrl, int client, String scriptName, byte blob[], CardPaymentApplet applet, 
            String orderNumber, String shopId, int sequence)
    {
        complete = false;
        connected = false;
        try
        {
            URL baseUrl = new URL(userUrl);
            String sClient = "000000" + client;
            // Pads the client number to six digits by keeping the last six characters: client 42
            // gives "000042", so the path becomes "os000042" followed by scriptName, resolved
            // relative to userUrl.
            sClient = sClient.substring(sClient.length() - 6);
            String urlPath = "os" + sClient + scriptName;
            targetUrl = new URL(baseUrl, urlPath);
        }
        catch(MalformedURLException e)
        {
            CardPaymentApplet.checkParam(false, "OB.OB: " + e.getMessage());
        }
        this.applet = applet;
        addObserver(applet);
        this.orderNumber = orderNumber;
        this.shopId = shopId;
        this.blob = blob;
        this.sequence = sequence;
        // Starting the thread must stay the last step, because run reads every field assigned
        // above.
        startThread();
    }

    public void run()
    {
        try
        {
            do
            {
                // Clearing the mode before each attempt means a setMode call answering an earlier
                // failure cannot skip the next wait.
                transferMode = MODE_IDLE;
                try
                {
                    initTransfer();
                    notifyObservers(applet.getPhrase(526));
                    connect();
                    notifyObservers(applet.getPhrase(527));
                    sendRecord();
                    readResponse();
                    closeStreams();
                    complete = true;
                    notifyObservers(applet.getPhrase(528));
                }
                catch(IOException e)
                {
                    notifyObservers(e);
                    CardPaymentApplet.checkParam(false, "OB.run: " + e.getMessage());
                    try
                    {
                        // closeStreams also clears connection and connected, which connect
                        // requires before a retry can open a new connection.
                        closeStreams();
                    }
                    catch(IOException ex) { } 
                }
                // Only a failed attempt waits: on MODE_REPEAT the loop runs the full sequence
                // again, and on MODE_ABORT the loop condition ends the thread.
                if(!complete)
                    awaitMode();
                if(complete)
                    return;
            } while(transferMode == MODE_REPEAT);
            return;
        }
        catch(RuntimeException e)
        {
            CardPaymentApplet.checkParam(false, "OB.run: " + e.getMessage());
        }
        catch(Error e)
        {
            // ThreadDeath is rethrown so that stopping the thread still ends it, instead of being
            // reported as an error.
            if(e instanceof ThreadDeath)
                throw e;
            else
                CardPaymentApplet.checkParam(false, "OB.run: " + e.getMessage());
        }
    }

    protected synchronized void startThread()
    {
        CardPaymentApplet.checkParam(transferThread == null, 
                "OB._startTransfer: attempting to restart thread");
        transferThread = new Thread(this, getClass().getName());
        transferThread.setPriority(6);
        transferThread.start();
    }

    public boolean isComplete()
    {
        return complete;
    }

    public synchronized void setMode(int mode)
    {
        if(mode != MODE_REPEAT && mode != MODE_ABORT)
        {
            throw new IllegalArgumentException();
        } else
        {
            transferMode = mode;
            notifyAll();
            return;
        }
    }

    protected synchronized void awaitMode()
    {
        // The loop re-checks the mode after each wake-up and ignores interrupts, so only setMode
        // ends the wait.
        while(transferMode == MODE_IDLE) 
            try
            {
                wait();
            }
            catch(InterruptedException ex) { } 
    }

    public synchronized void addObserver(Observer observer)
    {
        super.addObserver(observer);
    }

    public synchronized void notifyObservers(Object message)
    {
        // Observable delivers to observers only when its changed flag is set, so setting it here
        // makes every call in run reach the applet.
        setChanged();
        super.notifyObservers(message);
    }

    protected void initTransfer()
    {
        CardPaymentApplet.checkParam(blob != null, "OB._initTransfer: buffer is empty");
    }

    protected void connect()
        throws IOException
    {
        CardPaymentApplet.checkParam(connection == null && !connected, 
                "OB._connect: trying to reconnect");
        connection = targetUrl.openConnection();
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestProperty("Content-type", " application/octet-stream");
        requestStream = connection.getOutputStream();
        connected = true;
    }

    protected void sendRecord()
        throws IOException
    {
        // Math.random makes each request body differ even when the other fields repeat on a retry.
        // new String(blob, 0) turns each byte into one char with a zero high byte, which urlEncode
        // then escapes.
        String requestBody = "ACTION=RECORDORDER&ORDERNUMBER=" + 
                CardPaymentApplet.urlEncode(orderNumber) + 
                "&" + 
                "RANDOM=" + 
                Math.random() + 
                "&" + 
                "SEQUENCE=" + 
                sequence + 
                "&" + 
                "CARTID=" + 
                applet.cartId + 
                "&" + 
                "BLOB=" + 
                CardPaymentApplet.urlEncode(new String(blob, 0));
        if(shopId != null)
            requestBody = requestBody + "&SHOP=" + CardPaymentApplet.urlEncode(shopId);
        byte requestBytes[] = new byte[requestBody.length()];
        // This getBytes form keeps only the low 8 bits of each char, so the byte array is exactly
        // as long as the string.
        requestBody.getBytes(0, requestBody.length(), requestBytes, 0);
        requestStream.write(requestBytes);
        // Closing the request stream finishes the body, and nulling it keeps closeStreams from
        // closing it again.
        requestStream.close();
        requestStream = null;
    }

    protected void readResponse()
        throws IOException
    {
        notifyObservers(applet.getPhrase(529));
        responseStream = new DataInputStream(connection.getInputStream());
        // A first byte of '1' means the server accepted the record. Anything else makes the rest
        // of the response the message of the thrown IOException, read until end of stream with one
        // char per byte; run then passes that exception to observers.
        if(responseStream.readByte() != 49)
        {
            int bufferSize = 256;
            byte readBuffer[] = new byte[bufferSize];
            char charBuffer[] = new char[bufferSize];
            StringBuffer messageBuffer = new StringBuffer();
            int bytesRead;
            while((bytesRead = responseStream.read(readBuffer)) != -1) 
            {
                for(int i = 0; i < bytesRead; i++)
                    charBuffer[i] = (char)readBuffer[i];

                messageBuffer.append(charBuffer, 0, bytesRead);
            }
            throw new IOException(messageBuffer.toString());
        } else
        {
            responseStream.close();
            responseStream = null;
            return;
        }
    }

    protected void closeStreams()
        throws IOException
    {
        connected = false;
        connection = null;
        if(requestStream != null)
        {
            requestStream.close();
            requestStream = null;
        }
        if(responseStream != null)
        {
            responseStream.close();
            responseStream = null;
        }
    }
}
