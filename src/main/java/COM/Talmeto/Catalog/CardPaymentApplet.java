/*
 * Collects payment card details in an applet form, checks them, and hands them to an
 * OrderRecordSender, then sends the browser to a page built from the configured server URL. init
 * reads every setting from URL-decoded applet parameters, builds the card and button panels, and
 * starts a session that loads order data through OrderParams. handleEvent filters keystrokes on
 * the card fields, moves focus on Tab or Enter, and on the continue button runs validateInput and
 * then submitOrder. The sender reports back through update, which retries failures up to
 * maxRetries times before onTransmitFailed; success leads to onTransmitDone and bounceToPage.
 * Per-card flag arrays, indexed by the selected card's position, decide which optional fields are
 * shown, and every handled event is timed into the keyTimings ring buffer.
 */
package COM.Talmeto.Catalog;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Event;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

/*
 * A form for taking credit card details from the user and
 * sending them to the server
 */

public class CardPaymentApplet extends Applet implements Observer
{
    // current application tag
    protected static final String    APP_TAG        = "FBIA";

    protected static final int       DEFAULT_LIMIT = 4;
    
    /**
     * Required REFPAGE parameter; bounceToPage URL-encodes it into the query of every page it
     * requests.
     */
    protected String refPage;

    /**
     * Failed transmissions seen for the current order. submitOrder resets it to zero before
     * creating a sender, and update compares it with maxRetries.
     */
    protected int  retryCount;
    /**
     * With 5, update retries after each of the first five failures and calls onTransmitFailed on
     * the sixth, because the count is compared before it is incremented.
     */
    protected int  maxRetries = 5;

    /**
     * Sender built by submitOrder for the current order; update expects its progress strings and
     * IOException notices.
     */
    protected OrderRecordSender    transmitter;

    // Our GUI
    protected Frame        frame;    // Our parent frame, used for setCursor
    protected Panel        entryPanel;    // The fields not including the buttons
    protected Panel        buttonPanel;    // The bottom button panel

    // Colours
    public static Color        fgColor = new Color(0x22, 0x22, 0x11);    // Text
    /**
     * These colours are static, so the values readParameters parses from BGCOLOR, FGCOLOR and
     * REQUIRED_COLOR replace them for the class as a whole, not only for this instance.
     */
    public static Color        bgColor = new Color(0xFF, 0xFF, 0xEE);    // Background
    /**
     * Used for the label of each visible field; updateFieldVisibility paints hidden labels in
     * bgColor instead.
     */
    public static Color        requiredColor = new Color(0x99, 0x00, 0x33);    // "Required" field text colour

    // Controls
    protected boolean busy;
    /**
     * Like cancelButton, it leads to bounceToPage with its own label sent as the ACTION value,
     * after an extra dialog when checkJvm fails.
     */
    protected Button        submitButton;
    protected Button        continueButton;    // Validates and sends the order
    protected Button        cancelButton;
    /**
     * Status line under the buttons; setStatus writes here, so it must exist before beginSession
     * or any error runs.
     */
    protected TextField        statusField;    // Display status, non-editable

    protected Label         typeLabel;        // Card Type prompt
    protected Label         numberLabel;        // Card Number prompt
    protected Label         issueLabel;     // Card Issue Number prompt
    protected Label         cvv2Label;      // Card CVV2 number prompt
    protected Label         startLabel;        // Card Start date prompt
    protected Label         startSlashLabel;    // Separates month from year in start date prompt
    protected Label         expiryLabel;    // Card Expire date prompt
    protected Label         expirySlashLabel;    // Separates month from year in expiry date prompt

    /**
     * Items are added in cardNames order, so an item's position in cardNames is also the index
     * into the per-card flag arrays.
     */
    protected Choice        typeChoice;        // Card Type chooser
    protected Choice        startMonthChoice;    // Card start date month selector
    protected Choice        startYearChoice;    // Card start date year selector
    protected Choice        expiryMonthChoice;    // Card Expire date month selector
    protected Choice        expiryYearChoice;    // Card Expire date year selector
    protected TextField     numberField;    // Card Number entry
    protected TextField     issueField;     // Card Issue Number
    protected TextField     cvv2Field;      // Card CVV2 number

    /**
     * Components in Tab order, and also the exact set that disableInputs switches, so any control
     * added here takes part in both.
     */
    protected Vector        focusOrder;
    
    // For development/debugging
    protected boolean        testMode;

    // Application specific phrases
    protected String        typePrompt;
    protected String        numberPrompt;
    protected String        issuePrompt;
    protected String        cvv2Prompt;
    protected String        startPrompt;
    protected String        expiryPrompt;
    /**
     * First item of both month choices. validateInput treats a selected item equal to this object
     * as "no month chosen".
     */
    protected String        defaultMonthPrompt;
    protected String        defaultYearPrompt;

    // Session specific data
    protected String        shopId;
    /**
     * From SEQUENCE. It is 0 when missing or not numeric, and it is passed to the sender and put
     * into the bounce query.
     */
    protected int            sequence;

    // Configuration
    protected String            cgiUrl;
    /**
     * From CGI_ID. bounceToPage pads it to six digits to name the server script.
     */
    protected int            cgiId;
    /**
     * Appended after the padded CGI id in the bounce path.
     */
    protected String            cgiExtension;
    
    /**
     * readParameters only checks that this is nonzero.
     */
    public int                keyLength;
    /**
     * One byte per PUBLIC_KEY_<i> parameter, i from 0 to 127, each parsed as hexadecimal.
     */
    public byte[]                publicKey = new byte[128];
    /**
     * Ring buffer of gaps between events, each truncated to a byte by recordKeyTiming.
     */
    public byte[]                keyTimings = new byte[128];
    /**
     * Set at init, so the first recorded gap is measured from applet start.
     */
    protected long            lastEventTime;
    /**
     * Total events recorded. Modulo 128 it is also the next write slot in keyTimings.
     */
    public int                eventCount;

    //
    // Credit card specific configuration

    // Valid card names from the applet parameters
    Vector cardNames = new Vector();
    // Maximum number of cards
    protected static final int MAX_CARDS = 12;
    // Rules for each card type
    boolean startDateFlags[] = new boolean[MAX_CARDS];
    /**
     * Like startDateFlags, these arrays are indexed by the card's position in cardNames, not by
     * its CC parameter number. readParameters keeps the two aligned even when the CC numbers have
     * gaps.
     */
    boolean issueNumberFlags[] = new boolean[MAX_CARDS];
    boolean cvv2Flags[] = new boolean [MAX_CARDS];
    /**
     * Expected CVV2 length per card. readParameters checks the range 1 to 4 only by a warning.
     */
    int cvv2Digits[] = new int [MAX_CARDS];
        
    // Dynamic credit card data
    private int expectedDigits;

    // User entered data
    protected OrderParams    order;

    /**
     * Set just before a dialog that follows a failed checkJvm; onDialogClosed clears it when that
     * dialog closes.
     */
    private boolean awaitingConfirm = false;
    /**
     * Button whose action is deferred until the dialog closes. onDialogClosed acts only when this
     * is continueButton.
     */
    private Button    pendingButton;
    /**
     * Lock image shown left of the status field.
     */
    private ImageCanvas lockIcon;
    public String cartId;

    // A typed character is inserted by KEY_TYPED, which handleEvent never sees, so the card
    // fields hand each one to handleEvent as a KEY_PRESS and drop it when that refuses it.
    protected KeyAdapter keyFilter = new KeyAdapter()
    {
        public void keyTyped(KeyEvent e)
        {
            // The built event carries the typed character as its key, plus the original modifiers,
            // so the filters in handleEvent test the same values an old-style KEY_PRESS would. A
            // true result means the key was refused, and consuming it keeps the character out of
            // the field.
            if(handleEvent(new Event(e.getSource(), e.getWhen(), Event.KEY_PRESS, 0, 0,
                    e.getKeyChar(), e.getModifiers())))
                e.consume();
        }
    };
    //
    // The Applet says Hello!
    //
    public void init()
    {
        // Starts the event counter and the timing baseline before any event can reach
        // recordKeyTiming.
        eventCount = 0;
        lastEventTime = System.currentTimeMillis();
        // Must run before any GUI code, because the colours, prompts and card list it fills are
        // used by createCardPanel and createButtonPanel.
        readParameters();
        // Initialise the GUI
        setBackground(bgColor);
        setForeground(fgColor);

        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints cons = new GridBagConstraints();
        setLayout(layout);

        // The credit card entry panel spans the available space
        entryPanel = createCardPanel();
        cons.anchor = GridBagConstraints.CENTER;
        cons.gridwidth = GridBagConstraints.REMAINDER; // Only this component on the line
        cons.gridheight = GridBagConstraints.RELATIVE; // Next to last in the column
        cons.weightx = 1.0; // Absorb extra horizontal space
        cons.weighty = 1.0; // Absorb extra vertical space
        cons.fill = GridBagConstraints.BOTH; // Soak up available space
        cons.insets = new Insets( 3,3,3,3);
        layout.setConstraints(entryPanel, cons);
        add(entryPanel);

        // The button panel sits at the bottom
        buttonPanel = createButtonPanel();
        // The same constraints object is reused, so gridwidth REMAINDER and both weights carry
        // over from the entry panel; only anchor, gridheight, fill and insets change.
        cons.anchor = GridBagConstraints.SOUTH;
        cons.gridheight = GridBagConstraints.REMAINDER; // This is the last entry in the column
        cons.fill = GridBagConstraints.HORIZONTAL; // Extra space all to us!
        cons.insets = new Insets(0,3,3,3);
        layout.setConstraints(buttonPanel, cons);
        add(buttonPanel);

        // Needs typeChoice and the optional fields to exist, so it follows panel creation. It
        // hides whatever the first card type does not use before the first layout.
        updateFieldVisibility();
        // Lays out the applet and, through the override below, applies field visibility again.
        validate();
        // Runs after both panels exist, since it stores references to their controls and moves
        // focus to typeChoice.
        initFocusOrder();
        
        // Runs last because it writes to statusField and sets the cursor on the enclosing frame.
        beginSession();        
    }

    /**
     * Fixes the Tab order that handleEvent walks. The buttons follow their left-to-right layout
     * columns: submit, cancel, continue.
     */
    protected void initFocusOrder()
    {
        focusOrder = new Vector();
        focusOrder.addElement(typeChoice);
        focusOrder.addElement(numberField);
        focusOrder.addElement(issueField);
        focusOrder.addElement(cvv2Field);
        focusOrder.addElement(startMonthChoice);
        focusOrder.addElement(startYearChoice);
        focusOrder.addElement(expiryMonthChoice);
        focusOrder.addElement(expiryYearChoice);
        focusOrder.addElement(submitButton);
        focusOrder.addElement(cancelButton);
        focusOrder.addElement(continueButton);
        typeChoice.requestFocus();
    }

    /**
     * Shows phrase 500 while OrderParams reads the order under a wait cursor. Phrase 501 replaces
     * it only when readOrder returns true, so a failed read leaves phrase 500 showing.
     */
    protected void beginSession()
    {
        setStatus(getPhrase(500));
        // Read the order data
        order = new OrderParams(this);
        setCursor(Frame.WAIT_CURSOR);
        if(order.readOrder())
        {
            setStatus(getPhrase(501));
        }
        setCursor(Frame.DEFAULT_CURSOR);
    }

    //
    // All parameters are handled by this function, stored in public variables
    // where necessary.
    //
    protected void readParameters()
    {
        // generic
        testMode = getParamOrEmpty("TEST").length()>0;
        // CARTID may be absent, leaving cartId null. No check is made for it.
        cartId = getParameter("CARTID");
        // Each colour keeps its current value when its parameter is absent or not in #rrggbb form.
        bgColor = parseColorOrDefault(getParameter("BGCOLOR"), bgColor);
        fgColor = parseColorOrDefault(getParameter("FGCOLOR"), fgColor);
        requiredColor = parseColorOrDefault(getParameter("REQUIRED_COLOR"), requiredColor);
        // Application specific configuration strings
        typePrompt = getParameter("CARDTYPEPROMPT");
        numberPrompt = getParameter("CARDNUMBERPROMPT");
        issuePrompt = getParameter("CARDISSUEPROMPT");
        cvv2Prompt = getParameter("CARDVV2PROMPT");
        startPrompt = getParameter("CARDSTARTPROMPT");
        expiryPrompt = getParameter("CARDEXPPROMPT");
        defaultMonthPrompt = getParameter("DEFAULTMONTHPROMPT");
        defaultYearPrompt = getParameter("DEFAULTYEARPROMPT");
        // checkParam only prints a warning and carries on, so a missing prompt leaves a null label
        // text instead of stopping init.
        checkParam( typePrompt != null, "Type prompt blank.");
        checkParam( numberPrompt!= null, "Number prompt blank.");
        checkParam( issuePrompt != null, "Issue prompt blank.");
        checkParam( cvv2Prompt != null, "Identification prompt blank.");
        checkParam( startPrompt != null, "Start prompt blank.");
        checkParam( expiryPrompt != null, "Expiration prompt blank.");
        checkParam( defaultMonthPrompt != null, "Default Month blank");
        checkParam( defaultYearPrompt != null, "Default Year blank");

        // Basic order information
        shopId = getParameter("SHOP");
        refPage = getParameter("REFPAGE");
        // parseInt gives 0 for missing or non-numeric text, so only the separate null check below
        // reports an absent SEQUENCE.
        sequence = parseInt(getParamOrEmpty("SEQUENCE"));
        checkParam( refPage != null, "RefPage undefined.");
        checkParam( getParameter("SEQUENCE") != null, "Sequence undefined.");

        // Server location and destination
        cgiUrl = getParameter("CGI_URL");
        // As with SEQUENCE, a bad CGI_ID quietly becomes 0. Only a missing one is reported.
        cgiId = parseInt(getParamOrEmpty("CGI_ID"));
        cgiExtension = getParameter("CGI_EXT");
        checkParam( cgiUrl != null, "CGI URL undefined.");
        checkParam( getParameter("CGI_ID") != null, "CGI ID undefined.");
        checkParam( cgiExtension != null, "CGI extension undefined.");

        // Encryption key
        keyLength = parseInt(getParamOrEmpty("KEY_LENGTH"));
        // A missing or unparseable KEY_LENGTH parses to 0, which is what this check catches.
        checkParam( keyLength != 0, "KEY_LENGTH undefined or 0.");
        String key;
        // Reads exactly publicKey.length bytes. Each value is hexadecimal and cast to a byte, so
        // "ff" becomes -1 and "1ff" keeps only its low eight bits; a missing byte is stored as 0
        // and logged.
        for( int i = 0; i < publicKey.length; i ++)
        {
            key = "PUBLIC_KEY_" + i;
            publicKey[i] = (byte)parseIntRadix(getParamOrEmpty(key), 16);
            checkParam( getParameter(key) != null, "Key byte " + i  + " undefined.");
        }
        
        // Read the credit card list
        int cardsFound = 0;
        String cardName;
        String cardList;
        // Scans CC0 through CC11 and skips empty or absent entries. cardsFound packs the rest, so
        // if only CC0 and CC3 are set, CC3's flags land at index 1, matching its position in
        // cardNames.
        for(int n = 0; n < MAX_CARDS ; n++)
        {
            cardName = "CC" + n;
            cardList = getParameter(cardName);
            if(cardList == null || cardList.length() == 0)
                continue;
            cardNames.addElement(cardList);
            // A flag is on only for the exact text "1". Anything else, including an absent
            // parameter, means off.
            startDateFlags[cardsFound] =
                getParamOrEmpty(cardName + "_STARTDATEFLAG").equals("1");
            issueNumberFlags[cardsFound] =
                getParamOrEmpty(cardName + "_ISSUENUMBERFLAG").equals("1");
            cvv2Flags[cardsFound] =
                getParamOrEmpty(cardName + "_CVV2FLAG").equals("1");
            // The text is trimmed before parsing. A missing or bad value gives 0, which fails the
            // range check below but is still stored.
            cvv2Digits[cardsFound] =
                    parseInt( getParamOrEmpty(cardName + "_CVV2DIGITS").trim() );
            checkParam( cvv2Digits[cardsFound]<=4 && cvv2Digits[cardsFound]>0, "Invalid number of digits");
            cardsFound++;
        }
        // An empty list leaves typeChoice with no items, and then updateFieldVisibility gets no
        // valid card index.
        checkParam( cardNames.size() > 0, "No credit cards in list.");
        checkParam( cardNames.size() <= MAX_CARDS, "Too many credit cards in list.");
    }

    /**
     * Builds a two-column grid. A full-width title from phrase 555 comes first, then each row is a
     * label with gridwidth 1 followed by its control with REMAINDER. One constraints object is
     * reused for every row, so anchor WEST, once set for the issue row, stays for all later rows,
     * and fill switches between HORIZONTAL for labels and NONE for the short fields. Each date row
     * is a nested panel holding month choice, slash and year choice, with the prompt at index 0
     * and selected.
     */
    protected Panel createCardPanel()
    {
        Panel p = new Panel();
        GridBagLayout lm = new GridBagLayout();
        GridBagConstraints cons = new GridBagConstraints();
        p.setLayout(lm);

        // Default constraints, for the first column
        cons.weightx = 1.0; // Absorbs extra horizontal space
        cons.weighty = 0.0; // Does not absorb extra vertical space
        cons.gridwidth = 1; // 1 column this entry
        cons.gridheight = 1; // 1 row this entry
        cons.fill = GridBagConstraints.HORIZONTAL; // Soak up available space
        cons.insets = new Insets(6,6,6,6); // Nice margin around prompts and fields

        Label l = new Label(getPhrase(555), Label.CENTER);
        cons.gridwidth = GridBagConstraints.REMAINDER; // Last in line
        lm.setConstraints(l, cons); // Default is fine
        p.add(l);

        // Credit card type
        typeLabel = new Label(typePrompt, Label.LEFT);
        typeLabel.setForeground(requiredColor);
        cons.gridwidth = 1;
        lm.setConstraints(typeLabel, cons);
        p.add(typeLabel);

        typeChoice = new Choice();
        typeChoice.setBackground(bgColor);
        typeChoice.setForeground(fgColor);
        cons.gridwidth = GridBagConstraints.REMAINDER;
        lm.setConstraints(typeChoice, cons);
        p.add(typeChoice);

        String currentMonth, optionElement;
        // Order here must match cardNames, because updateFieldVisibility maps the selected item
        // back through cardNames.indexOf.
        for (int n=0; n < cardNames.size() ; n++)
            typeChoice.addItem((String) cardNames.elementAt(n));

        // Credit card number
        numberLabel = new Label(numberPrompt, Label.LEFT);
        numberLabel.setForeground(requiredColor);
        cons.gridwidth = 1;
        lm.setConstraints(numberLabel, cons);
        p.add(numberLabel);

        numberField = new TextField(20);
        // Routes typed characters through handleEvent's filters. issueField and cvv2Field get the
        // same listener.
        numberField.addKeyListener(keyFilter);
        numberField.setBackground(bgColor);
        numberField.setForeground(fgColor);
        cons.gridwidth = GridBagConstraints.REMAINDER;
        lm.setConstraints(numberField, cons);
        p.add(numberField);

        // Credit card Issue number (if any)
        issueLabel = new Label(issuePrompt, Label.LEFT);
        issueLabel.setForeground(requiredColor);
        cons.gridwidth = 1;
        cons.anchor = GridBagConstraints.WEST;
        lm.setConstraints(issueLabel, cons);
        p.add(issueLabel);

        // Three columns wide. The key filter lets it hold up to three digits, and validateInput
        // accepts values 0 to 127.
        issueField = new TextField(3);
        issueField.addKeyListener(keyFilter);
        issueField.setBackground(bgColor);
        issueField.setForeground(fgColor);
        cons.gridwidth = GridBagConstraints.REMAINDER;
        cons.fill = GridBagConstraints.NONE;
        lm.setConstraints(issueField, cons);
        p.add(issueField);

        // Credit card identification (CV2/CVV2-code)
        cvv2Label = new Label(cvv2Prompt, Label.LEFT);
        cvv2Label.setForeground(requiredColor);
        cons.gridwidth = 1;
        cons.anchor = GridBagConstraints.WEST;
        lm.setConstraints(cvv2Label, cons);
        p.add(cvv2Label);

        cvv2Field = new TextField(4);
        cvv2Field.addKeyListener(keyFilter);
        cvv2Field.setBackground(bgColor);
        cvv2Field.setForeground(fgColor);
        cons.gridwidth = GridBagConstraints.REMAINDER;
        cons.fill = GridBagConstraints.NONE;
        lm.setConstraints(cvv2Field, cons);
        p.add(cvv2Field);
        
        // Credit card start date selectors
        startLabel = new Label(startPrompt, Label.LEFT);
        startLabel.setForeground(requiredColor);
        cons.gridwidth = 1;
        cons.fill = GridBagConstraints.HORIZONTAL;
        lm.setConstraints(startLabel, cons);
        p.add(startLabel);

        // Nested panel so month, slash and year sit together in the single right-hand cell of the
        // outer grid.
        Panel startPanel = new Panel();
        GridBagLayout slm = new GridBagLayout();
        GridBagConstraints scons = new GridBagConstraints();
        startPanel.setLayout(slm);

        // Default constraints, for the first column
        scons.weightx = 1.0; // Absorbs extra horizontal space
        scons.weighty = 0.0; // Does not absorb extra vertical space
        scons.gridwidth = 1; // 1 column this entry
        scons.gridheight = 1; // 1 row this entry
        scons.fill = GridBagConstraints.NONE; // Insist on same size as required
        scons.anchor = GridBagConstraints.WEST; // Align left


        startMonthChoice = new Choice();
        startMonthChoice.setBackground(bgColor);
        startMonthChoice.setForeground(fgColor);
        slm.setConstraints(startMonthChoice, scons);
        startPanel.add(startMonthChoice);

        // Index 0 is the prompt and indexes 1 to 12 hold "01" to "12". validateInput parses these
        // back and subtracts 1 for Date's zero-based months.
        startMonthChoice.addItem(defaultMonthPrompt);
        for(int n = 1; n <= 12 ; n++)
        {
            // Pad left to 2 digits
            currentMonth = (n < 10? "0" : "") + n;
            startMonthChoice.addItem(currentMonth);
        }
        startMonthChoice.select(0);

        startSlashLabel = new Label("/", Label.CENTER);
        scons.anchor = GridBagConstraints.CENTER;
        slm.setConstraints(startSlashLabel, scons);
        startPanel.add(startSlashLabel);

        startYearChoice = new Choice();
        startYearChoice.setBackground(bgColor);
        startYearChoice.setForeground(fgColor);
        scons.anchor = GridBagConstraints.WEST;
        slm.setConstraints(startYearChoice, scons);
        startPanel.add(startYearChoice);

        startYearChoice.addItem(defaultYearPrompt);
        // Date.getYear counts from 1900, hence the addition. Start years run from ten years back
        // to the current year, 11 items after the prompt.
        int currentYearAsInt = 1900 + new java.util.Date().getYear();
        for (int n = currentYearAsInt-10 ; n <= currentYearAsInt ; n++)
        {
            optionElement = "" + n;
            startYearChoice.addItem(optionElement);
        }
        startYearChoice.select(0);
        
        cons.gridwidth = GridBagConstraints.REMAINDER;
        cons.fill = GridBagConstraints.NONE; // Insist on same size as required
        lm.setConstraints(startPanel, cons);
        p.add(startPanel);

        // Credit card expiration date selectors
        expiryLabel = new Label(expiryPrompt, Label.LEFT);
        expiryLabel.setForeground(requiredColor);
        cons.gridwidth = 1;
        cons.fill = GridBagConstraints.HORIZONTAL;
        lm.setConstraints(expiryLabel, cons);
        p.add(expiryLabel);
        
        Panel expiryPanel = new Panel();
        GridBagLayout elm = new GridBagLayout();
        GridBagConstraints econs = new GridBagConstraints();
        expiryPanel.setLayout(elm);

        // Default constraints, for the first column
        econs.weightx = 1.0; // Absorbs extra horizontal space
        econs.weighty = 0.0; // Does not absorb extra vertical space
        econs.gridwidth = 1; // 1 column this entry
        econs.gridheight = 1; // 1 row this entry
        econs.fill = GridBagConstraints.NONE; // Insist on same size as required
        econs.anchor = GridBagConstraints.WEST; // Align left

        expiryMonthChoice = new Choice();
        expiryMonthChoice.setBackground(bgColor);
        expiryMonthChoice.setForeground(fgColor);
        elm.setConstraints(expiryMonthChoice, econs);
        expiryPanel.add(expiryMonthChoice);

        expiryMonthChoice.addItem(defaultMonthPrompt);
        for(int n = 1; n <= 12 ; n++)
        {
            // Pad left to 2 digits
            currentMonth = (n < 10 ? "0" : "") + n;
            expiryMonthChoice.addItem(currentMonth);
        }
        expiryMonthChoice.select(0);
        
        expirySlashLabel = new Label("/", Label.CENTER);
        econs.anchor = GridBagConstraints.CENTER;
        elm.setConstraints(expirySlashLabel, econs);
        expiryPanel.add(expirySlashLabel);

        expiryYearChoice = new Choice();
        expiryYearChoice.setBackground(bgColor);
        expiryYearChoice.setForeground(fgColor);
        econs.anchor = GridBagConstraints.WEST;
        elm.setConstraints(expiryYearChoice, econs);
        expiryPanel.add(expiryYearChoice);

        expiryYearChoice.addItem(defaultYearPrompt);
        currentYearAsInt = 1900 + new java.util.Date().getYear();
        // Expiry years run from the current year to ten years ahead, 11 items after the prompt.
        for (int n = currentYearAsInt ; n <= (currentYearAsInt + 10) ; n++)
        {
            optionElement = "" + n;
            expiryYearChoice.addItem(optionElement);
        }
        expiryYearChoice.select(0);

        cons.gridwidth = GridBagConstraints.REMAINDER;
        cons.fill = GridBagConstraints.NONE; // Insist on same size as required
        lm.setConstraints(expiryPanel, cons);
        p.add(expiryPanel);
        
        return p;
    }

    /**
     * Lays out a small grid: the three buttons share the first row in columns 2 to 4, and the
     * second row has the lock icon in column 1 and the status field across columns 2 to 4. It
     * returns the panel, and init places it at the bottom of the applet.
     */
    protected Panel createButtonPanel()
    {
        Panel p = new Panel();
        GridBagLayout lm = new GridBagLayout();
        GridBagConstraints cons = new GridBagConstraints();
        p.setLayout(lm);

        // Default constraints, for the first column
        cons.anchor = GridBagConstraints.CENTER; // Centred
        cons.gridwidth = 1; // 1 column this entry
        cons.gridheight = 1; // 1 row this entry
        cons.weightx = 1.0; // Absorb extra horizontal space
        cons.weighty = 1.0; // Absorb extra vertical space
        cons.fill = GridBagConstraints.NONE; // Only normal size needed
        cons.insets = new Insets(6,3,6,3); // Nice margin around prompts and fields

        //
        // Top row contains the 3 buttons, in column 2+
        cons.gridx = 2;
        // gridy stays at its default RELATIVE for the buttons, so they share the first row. Only
        // gridx moves them between columns.
        submitButton  = new Button(getPhrase(503));
        submitButton .setBackground(bgColor);
        submitButton .setForeground(fgColor);
        lm.setConstraints(submitButton , cons);
        p.add(submitButton );

        cons.gridx = 3;
        cancelButton  = new Button(getPhrase(505));
        cancelButton .setBackground(bgColor);
        cancelButton .setForeground(fgColor);
        lm.setConstraints(cancelButton , cons);
        p.add(cancelButton );

        cons.gridx = 4;
        continueButton  = new Button(getPhrase(504));
        continueButton .setBackground(bgColor);
        continueButton .setForeground(fgColor);
        lm.setConstraints(continueButton , cons);
        p.add(continueButton );

        // The image is loaded from the applet's code base as lock.gif.
        lockIcon = new ImageCanvas();
        lockIcon.setImage(getImage(getCodeBase(), "lock.gif"));
        cons.gridy = 1;
        cons.gridx = 1;
        // Zero weight keeps the icon's column from taking extra width, so the status field gets
        // it.
        cons.weightx = 0;
        cons.insets = new Insets(0,0,0,0);
        lm.setConstraints(lockIcon, cons);
        p.add(lockIcon);

        //
        // Bottom row is the status field, in column 2-4
        cons.gridwidth = 3;
        cons.gridx = 2;
        cons.weightx = 1; // This will expand as large as possible
        cons.fill = GridBagConstraints.HORIZONTAL; // Stretch horizontally
        cons.insets = new Insets(0,3,3,3);
        statusField = new TextField();
        statusField.setBackground(bgColor);
        statusField.setForeground(fgColor);
        statusField.setEditable(false); // Cannot be edited by the user
        lm.setConstraints(statusField, cons);
        p.add(statusField);

        return p;
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    //////////////        User Interface Event Handlers
    ////////////////////////////////////////////////////////////////////////////////////////
    //
    // Handle key presses and button clicks
    public boolean handleEvent (Event event)
    {
        // Every event is timed first, whether or not a later branch refuses it, including the ones
        // keyFilter builds.
        recordKeyTiming(event);
        switch (event.id)
        {
        case Event.ACTION_EVENT:
            // Changing the card type shows or hides the optional rows and lays the form out again.
            if (event.target == typeChoice)
            {
                updateFieldVisibility();
                validate();
            }
            else if (event.target == continueButton)
            {
                // Inputs stay disabled while the order is sent and come back only on a validation
                // or transmit failure.
                disableInputs(true);
                if(validateInput())
                    submitOrder();
                else
                    disableInputs(false);
            }
            else if (event.target == submitButton)
            {
                // When checkJvm fails, phrase 557 is shown first. onDialogClosed then clears
                // awaitingConfirm but navigates only for continueButton, so closing this dialog
                // does not bounce the page.
                if ( ! checkJvm() )
                {
                    awaitingConfirm = true;
                    pendingButton = submitButton;
                    showError( getPhrase(557) );
                }
                else
                    bounceToPage(submitButton);
            }
            else if (event.target == cancelButton)
            {
                if ( ! checkJvm() )
                {
                    awaitingConfirm = true;
                    pendingButton = cancelButton;
                    showError( getPhrase(557) );
                }
                else
                    bounceToPage(cancelButton);
            }
            break;

        // Returning true refuses the key and keyFilter consumes it. Returning false lets it
        // through to the field.
        case Event.KEY_PRESS:
        case Event.KEY_ACTION: {
            // length limits for the numeric fields
            final int MAX_ISSUE_NUMBER_LENGTH = 2;

            // A digit is refused only when the field is already longer than the limit, so the
            // number field holds up to 50 characters and the issue field up to 3. Text that is
            // selected lifts the limit, because typing then replaces it.
            final int MAX_CC_NUMBER_LENGTH = 49;
            
            // The CVV2 field refuses a digit once it already holds expectedDigits characters; with
            // 3 expected, "123" blocks a fourth. In each field, any other key is refused unless it
            // is backspace, delete, tab, left, right, home, end or enter. The number field also
            // allows spaces and dashes.
            if (event.target == cvv2Field && event.key >= '0' && event.key <= '9'
                && cvv2Field.getSelectedText().length() < 1 && cvv2Field.getText().length() > expectedDigits-1)
                return true;
            else if (event.target == cvv2Field && !(event.key  >= '0' && event.key <= '9')
                && event.key != Event.BACK_SPACE && event.key != Event.DELETE && event.key != '\t'
                && event.key != Event.RIGHT && event.key != Event.END && event.key != Event.ENTER
                && event.key != Event.HOME && event.key != Event.LEFT)
                return true;
            else if (event.target == issueField && event.key >= '0' && event.key <= '9'
                && issueField.getSelectedText().length() < 1 && issueField.getText().length() > MAX_ISSUE_NUMBER_LENGTH) 
                return true;
            else if (event.target == issueField && !(event.key  >= '0' && event.key <= '9')
                && event.key != Event.BACK_SPACE && event.key != Event.DELETE && event.key != '\t'
                && event.key != Event.RIGHT && event.key != Event.END && event.key != Event.ENTER
                && event.key != Event.HOME && event.key != Event.LEFT)
                return true;
            else if (event.target == numberField && event.key >= '0' && event.key <= '9'
                && numberField.getSelectedText().length() < 1 && numberField.getText().length() > MAX_CC_NUMBER_LENGTH) 
                return true;
            else if (event.target == numberField && !(event.key  >= '0' && event.key <= '9') && event.key != ' '
                && event.key != '-' && event.key != Event.BACK_SPACE && event.key != Event.DELETE && event.key != '\t'
                && event.key != Event.RIGHT && event.key != Event.END && event.key != Event.ENTER
                && event.key != Event.HOME && event.key != Event.LEFT)
                return true;
            //
            // Handle tab and enter by moving the focus ourselves
            else if ( event.key == Event.TAB || event.key == '\n' ) // tab key / cr
            {
        		// Tab or Enter reaches this branch only if no filter above refused it. An Enter
        		// typed in a card field arrives as '\n' through keyFilter.
        		int focusIndex = focusOrder.indexOf(event.target);
                if(focusIndex == -1) return false; // Target is not know in our list
                // Shift reverses the walk through the focus order.
                int dir = ( event.shiftDown() ? -1 : +1 );
                // Locate the next field in the focus order which is visible
                int n = ( focusIndex + dir ) % focusOrder.size();
                // Java's % keeps the sign, so stepping back from index 0 gives -1, which this
                // wraps to the last entry.
                if(n<0) n = focusOrder.size()-1;
                // Walks the ring, skipping hidden or disabled controls. If it comes back to the
                // start without finding one, it returns false so default handling applies.
                while ( n != focusIndex )
                {
                    Component c = (Component) focusOrder.elementAt(n);
                    if ( c.isVisible() && c.isEnabled() )
                    {
                        c.requestFocus();
                        return true;
                    }
                    n = ( n + dir ) % focusOrder.size();
                    if(n<0) n = focusOrder.size()-1;
                }
                return false;
            }
            return false;
        }
        }
        return false;
    }

    public static int parseInt(String value)
    {
        return parseIntRadix(value, 10);
    }
    
    /**
     * Null or unparseable text gives 0, so "12x" in base 10 gives 0 and "ff" in base 16 gives 255.
     */
    public static int parseIntRadix(String value, int radix)
    {
        if(value == null ) return 0;
        try
        {
            return Integer.valueOf(value,radix).intValue();
        }
        catch(NumberFormatException e)
        {
            return 0;
        }
    }

    /**
     * Falls back to defaultColor for null or any text that parseColor rejects.
     */
    public static Color parseColorOrDefault(String color, Color defaultColor)
    {
        if(color == null ) return defaultColor;
        try
        {
            return parseColor(color);
        }
        catch(NumberFormatException e)
        {
            return defaultColor;
        }
    }

    // Accepts a colour in the format "#rrggbb", hexadecimal
    // Throws an exception if the input is not supplied in this format
    public static Color parseColor(String color) throws NumberFormatException
    {
        // Trim whitespace
        color = color.trim();
        String reason = "color value not in #rrggbb format";
        // Only a '#' followed by six hex digits passes. "#ff8000" becomes 0xff8000, which is red
        // 255, green 128, blue 0.
        if( !color.startsWith("#") || color.length() != 7)
            throw new NumberFormatException(reason);
        int c = Integer.valueOf(color.substring(1),16).intValue();
        return new Color(c);
    }

    /**
     * Never throws. A failed check only prints a stack trace tagged with APP_TAG, and the caller
     * continues.
     */
    public static void checkParam(boolean ok, String msg)
    {
        if (!ok)
        {
            new Throwable(msg + " <" + APP_TAG + ">").printStackTrace();
        }
    }

    /**
     * Lets callers call string methods without null checks, because an absent parameter reads as
     * "".
     */
    public String getParamOrEmpty(String name)
    {
        String ret = getParameter(name);
        if(ret == null) ret = "";
        return ret;
    }

    //
    // Automatically decode the URL if needed
    //
    public String getParameter(String name)
    {
        // Every parameter read through this class is URL-decoded, including phrases, prompts and
        // key bytes.
        String val = super.getParameter(name);
        if(val != null) val = urlDecode(val);
        return val;
    }

    /**
     * Replaces only the first "%s". Base "Sent %s of %s" with arg "3" gives "Sent 3 of %s". No
     * placeholder returns base unchanged, and each call also prints its pieces to standard output.
     */
    protected String substituteArg(String base, String arg)
    {
        int pos = base.indexOf("%s");
        if (pos == -1)
            return base;
        String start, end;
        start = base.substring(0,pos);
        end = base.substring(pos+2);
        System.out.println("Base " + base);
        System.out.println("Start " + start);
        System.out.println("Arg " + arg);
        System.out.println("End " + end);
        return start + arg + end;
    }

    //
    // Get a phrase with arguments inserted
    //
    public String formatPhrase(int number, Vector args)
    {
        String phrase = getPhrase(number);
        // Fill each argument into a placeholder in turn
        Enumeration i = args.elements();
        // Each argument fills the first "%s" left in the text. Spare arguments are ignored when
        // placeholders run out, and unused placeholders stay as "%s". An argument that itself
        // contains "%s" is filled by the next argument.
        while(i.hasMoreElements())
            phrase = substituteArg(phrase, (String)i.nextElement());
        return phrase;
    }

    //
    // Phrases are read from the PHRASE<number> parameters
    //
    public String getPhrase(int number)
    {
        // Out-of-range numbers only trigger a warning. A missing PHRASE parameter yields an empty
        // string.
        checkParam(number >499 && number<1000, "Invalid phrase ID");
        return getParamOrEmpty("PHRASE" + number);
    }

    /**
     * URL decoding routine.
     * Undecodable %-sequences pass through unchanged.
     *
     * @param address The incoming url string
     * @return String
     */
    public static String urlDecode(String address)
    {
        // "a%20b" becomes "a b". In "%zz", the '%' is kept and "zz" is copied as ordinary
        // characters. A '%' with fewer than two characters after it is kept too, and '+' is not
        // turned into a space.
        StringBuffer retVal = new StringBuffer();

        int index = 0;
        String hexCode;
        while(index < address.length())
        {
            char ch = address.charAt(index);
            if (ch == '%')
            {
                try
                {
                    // throws NumberFormatException if the string is not OK
                    hexCode = address.substring(index+1, index+3);
                    int digit = Integer.parseInt(hexCode, 16);
                    retVal.append((char) digit);
                    // Together with the index++ below, this moves past the '%' and both hex
                    // digits.
                    index += 2; // Skip the next two characters
                }
                catch(NumberFormatException e)
                {
                    // Parsing failed. Pass the hex characters through unchanged
                    retVal.append(ch);
                }
                catch(StringIndexOutOfBoundsException e)
                {
                    // The reference is at the end of the line. Pass it through too
                    retVal.append(ch);
                }
            }
            else
                retVal.append(ch);
            index++;
        }
        return retVal.toString();
    }

    /**
     * URL encoding to escape unwanted characters.
     */
    public static String urlEncode(String url)
    {
        // Letters and digits pass through, characters above 255 become '+', and everything else
        // becomes '%' plus lower-case hex. "A&B 1" becomes "A%26B%201". Because isLetterOrDigit
        // accepts letters such as 'é' (233), those are not escaped.
        StringBuffer retVal = new StringBuffer();
        char c;
        for (int i=0; i < url.length(); i++)
        {
            c = url.charAt(i);
            if(Character.isLetterOrDigit(c))
            {
                retVal.append(c);
            }
            else if(c > 255)
            {
                retVal.append('+');
            }
            else
            {
                retVal.append('%');
                // Pads values below 16 to two hex digits, so a newline becomes "%0a".
                if(c < 16)
                    retVal.append('0');
                retVal.append(Integer.toHexString(c));
            }
        }
        return retVal.toString();
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    //////////////        Display manipulation functions
    ////////////////////////////////////////////////////////////////////////////////////////
    protected void updateFieldVisibility()
    {
        // Returns early for calls made before createCardPanel has built the controls, for example
        // through the validate override.
        if(typeChoice == null) return;
        // Show the fields required by the selected card type
        String selected = typeChoice.getSelectedItem();
        // Position of the selected name in cardNames, which readParameters aligned with the flag
        // arrays.
        int cardIndex = cardNames.indexOf(selected);

        // Credit card start date fields
        boolean active = startDateFlags[cardIndex];
        // A hidden control is also disabled, and its text colour is set to the background colour,
        // so the Tab walk in handleEvent skips it.
        startLabel.enable(active);
        startSlashLabel.enable(active);
        startMonthChoice.enable(active);
        startYearChoice.enable(active);
        startLabel.setForeground(active ? requiredColor: bgColor);
        startSlashLabel.setForeground(active ? fgColor : bgColor);
        startMonthChoice.setForeground(active ? fgColor : bgColor);
        startYearChoice.setForeground(active ? fgColor : bgColor);
        startLabel.show(active);
        startSlashLabel.show(active);
        startMonthChoice.show(active);
        startYearChoice.show(active);
        
        // Credit card issue number fields
        active = issueNumberFlags[cardIndex];
        // Same treatment as the start date fields, driven by the card's issue-number flag.
        issueLabel.enable(active);
        issueField.enable(active);
        issueLabel.setForeground(active ? requiredColor : bgColor);
        issueField.setForeground(active ? fgColor : bgColor);
        issueLabel.show(active);
        issueField.show(active);
                  
        // Credit card identification
        active = cvv2Flags[cardIndex];
        // Same treatment again, driven by the card's CVV2 flag.
        cvv2Label.enable(active);
        cvv2Field.enable(active);
        cvv2Label.setForeground(active ? requiredColor : bgColor);
        cvv2Field.setForeground(active ? fgColor : bgColor);
        cvv2Field.show(active);
        cvv2Label.show(active);

        // Feeds both the CVV2 key filter in handleEvent and the length check in validateInput.
        expectedDigits = cvv2Digits[cardIndex];
    }

    /**
     * Any exception during layout is logged and ends the calling thread with a new ThreadDeath; an
     * incoming ThreadDeath is not logged. Only a completed layout reaches updateFieldVisibility,
     * which applies visibility again after every successful validate.
     */
    public void validate()
    {
        try
        {
            super.validate();
        }
        catch(RuntimeException e)
        {
            checkParam(false, "validate run time exception: "+ e.getMessage());
            throw new ThreadDeath();
        }
        catch(Error e2)
        {
            if(e2 instanceof ThreadDeath)
            {
                // Deliberate - do nothing
            }
            else
                checkParam(false, "validate run time error: "+ e2.getMessage());
            throw new ThreadDeath();
        }
        updateFieldVisibility();
    }

    //
    // Disable (true) or re-enable (false) all fields and buttons
    // in the focus order.
    //
    protected void disableInputs(boolean disable)
    {
        // Walks every component in focusOrder. Re-enabling with false also enables fields that
        // updateFieldVisibility had disabled.
        Enumeration i = focusOrder.elements();
        while(i.hasMoreElements())
            ((Component)i.nextElement()).enable(!disable);
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    //////////////         High level behaviour
    ////////////////////////////////////////////////////////////////////////////////////////
    //
    // Build the order into a data block and send it to the server
    //
    protected void submitOrder()
    {
        // Phrase 506 is shown while OrderParams builds the byte block from the order, and phrase
        // 507 after it.
        setStatus(getPhrase(506));
        disableInputs(true);
        setCursor(Frame.WAIT_CURSOR);
        // Read the user fields and build data
        byte[] buffer = order.buildOrderBlob();
        setStatus(getPhrase(507));
        // In test mode nothing is sent. The block is dumped to standard output, and onTransmitDone
        // runs with a null client as if the send had worked.
        if(testMode)
        {
            // Display result
            for(int i = 0 ; i <buffer.length ; i++)
            {
                // Masking with 0xFF gives the unsigned value, so byte -1 prints as "ff" rather
                // than a sign-extended int.
                String s = Integer.toHexString(buffer[i] & 0x00FF);
                // Values up to 0x0F get a leading zero, so 10 prints as "0x0a".
                if ((buffer[i] & 0x00FF) <=0x0F) System.out.print(" 0x0"+s);
                else System.out.print(" 0x"+s);

                // Adds an extra space after every fourth byte and a newline after every eighth.
                if ( (i+1)%4 == 0) System.out.print(" ");
                if ( (i+1)%8 == 0) System.out.println("");
            }
            System.out.println("");
            onTransmitDone(null);
        }
        else
        {
		    // Each send starts with a fresh retry budget.
		    retryCount = 0;
            // Send the order to the server
            transmitter =
                    new OrderRecordSender(cgiUrl, cgiId, cgiExtension,
                                buffer, this, order.orderNumber, shopId, sequence);
            // Will cause onTransmitDone when done
        }
    }

    /**
     * Checks run in a fixed order: number, issue, CVV2, start date, expiry date, then start before
     * expiry. The first failure shows an error, moves focus to the field concerned and returns
     * false. Values are copied into order as each check passes, so a failed run can leave earlier
     * fields already updated. cardType is set only on full success.
     */
    protected boolean validateInput()
    {
        // Error check the entries
        int maxNumberDigits = 50;
        String fieldContents;
        fieldContents = numberField.getText();

        // Only blank text is caught here. Whitespace around digits is allowed and removed when the
        // number is stored.
        if(fieldContents.trim().length() == 0)
        {
            showError(getPhrase(508));
            numberField.requestFocus();
            return false; // Abort
        }

        // luhnCheck skips non-digits, so spaces and dashes typed between digits do not affect the
        // result.
        if ( ! luhnCheck(fieldContents) )
        {
            showError( getPhrase(509) );
            numberField.requestFocus();
            return false; // Abort
        }

        // Counts the untrimmed text, separators included, against the limit of 50. The key filter
        // already stops typing past 50 characters.
        if(fieldContents.length() > maxNumberDigits) 
        {
            Vector args = new Vector();
            args.addElement("" + maxNumberDigits);
            showError( formatPhrase(510, args));
            numberField.requestFocus();
            return false; // Abort
        }

        order.cardNumber = fieldContents.trim();

        // Handle visible fields
        if(issueField.isShowing())
        {
            // isShowing is false for fields that updateFieldVisibility hid, so the issue, CVV2 and
            // start-date checks run only for card types that use them.
            fieldContents = issueField.getText();

            if(fieldContents.trim().length() == 0)
            {
                showError( getPhrase(511));
                issueField.requestFocus();
                return false; // Abort
            }
            int digit;
            try
            {
                // The text is not trimmed, so " 3" fails parsing and shows phrase 512.
                digit = Integer.valueOf(fieldContents).intValue();
            }
            catch(NumberFormatException e)
            {
                showError( getPhrase(512) );
                issueField.requestFocus();
                return false;
            }
            // Accepts 0 to 127. The text is stored as typed, not as the parsed number.
            if(digit < 0 || digit > 127) 
            {
                showError( getPhrase(513) );
                issueField.requestFocus();
                return false;
            }
            order.issueNumber = fieldContents;
        }

        if(cvv2Field.isShowing())
        {
            fieldContents = cvv2Field.getText();
            if(fieldContents.trim().length() == 0)
            {
                showError( getPhrase(559));
                cvv2Field.requestFocus();
                return false; // Abort
            }
            // The trimmed text must have exactly expectedDigits characters, for example 3 for
            // "123".
            if(fieldContents.trim().length() != expectedDigits) 
            {
                showError( getPhrase(560));
                cvv2Field.requestFocus();
                return false; // Abort
            }
            int digit;
            try
            {
                // Parsing only checks that the text is numeric, and the value is discarded. " 123"
                // passes the trimmed length check but fails here with phrase 560.
                digit = Integer.valueOf(fieldContents).intValue();
            }
            catch(NumberFormatException e)
            {
                showError( getPhrase(560) );
                cvv2Field.requestFocus();
                return false;
            }

            order.cvv2 = fieldContents.trim();
        }
        
        // Start date
        if(startMonthChoice.isShowing())
        {
            // Items are the prompt or strings such as "03" and a four-digit year.
            String startMonth = startMonthChoice.getSelectedItem();
            String startYear = startYearChoice.getSelectedItem();
            try
            {
                // If either the month or the year still shows its prompt, both choices are reset
                // to the prompt.
                if (startMonth == defaultMonthPrompt || startYear == defaultYearPrompt)
                {
                    showError("\"" + startPrompt + " \" is required.");
                    startMonthChoice.select(0);
                    startYearChoice.select(0);
                    startMonthChoice.requestFocus();
                    return false;
                }
                // First day of the chosen month, with "03" mapping to Date month index 2. The
                // start date is rejected only when now is earlier, so the current month is
                // accepted.
                Date newStartDate = new Date(Integer.parseInt(startYear)-1900,
                        Integer.parseInt(startMonth)-1, 1);
                Date now = new Date();
                if (now.before(newStartDate))
                {
                    showError(getPhrase(514));
                    startYearChoice.requestFocus();
                    return false;
                }
            }
            catch (NumberFormatException sde)
            {
                // A parse failure only logs a warning, and the start date is still stored below.
                checkParam(false, "Start date parseInt error in ValidateCreditCardNumber: " + sde.getMessage());
            }
            // Stored as year, slash, then the two-digit month.
            order.startDate = startYear + "/" + startMonth;
        }

        // Expiry date
        String expiryMonth = expiryMonthChoice.getSelectedItem();
        String expiryYear = expiryYearChoice.getSelectedItem();
        try
        {
            if (expiryMonth == defaultMonthPrompt ||  expiryYear == defaultYearPrompt)
            {
                showError("\"" + expiryPrompt + " \" is required.");
                expiryMonthChoice.select(0);
                expiryYearChoice.select(0);
                expiryMonthChoice.requestFocus();
                return false;
            }
            // The month is not decremented, so this is the first day of the month after expiry;
            // "12" gives month index 12, which Date rolls into January of the next year. The card
            // is rejected from that moment on, so it is accepted through the last day of its
            // expiry month.
            Date expiryEndDate = new Date(Integer.parseInt(expiryYear)-1900,
                Integer.parseInt(expiryMonth), 1);
            Date now = new Date();
            if (now.after(expiryEndDate) || now.equals(expiryEndDate))
            {
                showError(getPhrase(515));
                expiryYearChoice.requestFocus();
                return false;
            }
        }
        catch(NumberFormatException sde)
        {
            checkParam(false, "Expiration date parseInt error in ValidateCreditCardNumber: " + sde.getMessage());
        }

        // Stored as year, slash, then the two-digit month, like the start date.
        order.expiryDate = expiryYear + "/" + expiryMonth;

        // Compares the two chosen months, both as first-of-month dates. Equal months are rejected
        // with phrase 561, as is an expiry before the start.
        if(startMonthChoice.isShowing())
        {
            String startMonth = startMonthChoice.getSelectedItem();
            String startYear = startYearChoice.getSelectedItem();
            try
            {
                Date newStartDate = new Date(Integer.parseInt(startYear)-1900,
                        Integer.parseInt(startMonth)-1, 1);
                Date newExpiryDate = new Date(Integer.parseInt(expiryYear)-1900,
                        Integer.parseInt(expiryMonth)-1, 1);
                if (newExpiryDate.before(newStartDate) || newExpiryDate.equals(newStartDate) )
                {
                    showError(getPhrase(561));
                    expiryYearChoice.requestFocus();
                    return false;
                }
            }
            catch (NumberFormatException eStartAndExpiry)
            {
                checkParam(false, "Start or Expiration date parseInt error in ValidateCreditCardNumber: " + eStartAndExpiry.getMessage());
            }
        }
        order.cardType = typeChoice.getSelectedItem();
        return true;
    }

    /**
     * Walks from the rightmost character, doubling every second digit found. "79927398713" sums
     * 3+2+7+17+9+6+7+4+9+19+7 = 90, and since 90 mod 10 is 0 it passes. A string with no digits
     * sums to 0 and also passes.
     */
    public static boolean luhnCheck(String cardnum)
    {
        // Based on Luhn algorithm (mod 10 check)
        long sum = 0;
        int workingDigit;
        String digits = "0123456789";
        int count = 0;
        for (int i=cardnum.length()-1; i >=0; i--)
        {
            workingDigit = digits.indexOf(cardnum.charAt(i));
            if (workingDigit == -1) continue;
            // count advances only on digits, so separators do not shift which digits are doubled.
            workingDigit *= (1 + ((count++)%2));
            // Adding 1 to a value over 9 matches subtracting 9, modulo 10
            if (workingDigit >= 10) workingDigit = workingDigit +1;
            sum += workingDigit;
        }
        if (sum% 10 != 0) return false;
        return true;
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////
    //////////////         Misc functions
    ////////////////////////////////////////////////////////////////////////////////////////
    //
    // Trivial dialog event handler
    // We may get self-notification when the completion alert box is closed
    //
    public void onDialogClosed(MessageDialog dialog, Button buttonId)
    {
        // Runs for every closed dialog, so the status returns to phrase 501 after validation
        // errors as well.
        setStatus(getPhrase(501));
        dialog.dispose();

        if ( awaitingConfirm )
        {
            awaitingConfirm = false;
            // Only a continue action deferred by onTransmitDone leads on to bounceToPage. Submit
            // and cancel deferrals end with the dialog.
            if ( pendingButton == continueButton )
                bounceToPage(continueButton);
        }
    }

    public void showError(String message)
    {
        // Display a message in a modal dialog when errors occur
        setStatus(getPhrase(516));
        // Phrase 516 is both the status text and the dialog title. The applet is also passed as
        // the last argument.
        MessageDialog.showMessage(this, getPhrase(516), message, this);
    }

    public void setStatus(String message)
    {
        statusField.setText(message);
    }

    /**
     * Finds the enclosing Frame once by walking up the parents, then reuses the cached frame on
     * later calls.
     */
    public void setCursor(int cursorType)
    {
        if(frame  == null)
        {
            Container c = getParent();
            while(!(c instanceof Frame))
            {
                c = c.getParent();
            }
            frame = (Frame)c;
        }
        if(frame != null)
            frame.setCursor(cursorType);            
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////
    //////////////         OrderRecordSender client
    ////////////////////////////////////////////////////////////////////////////////////////
    public void update(Observable observed, Object reason)
    {
        // Handles three notices: a String from the sender is progress, an IOException from the
        // sender is a failure, and an Integer from a BigFixed is a percentage.
        OrderRecordSender client = null;
        if(observed instanceof OrderRecordSender)
            client = (OrderRecordSender)observed;
        if(client != null && reason instanceof String)
        {
            // It's a remark of progress
            setStatus(reason.toString());
            // Completion is known only when a progress string arrives and isComplete reports true.
            if( client.isComplete() )
                onTransmitDone(client);
        }
        else if(client != null && reason instanceof IOException)
        {
            // It's notification of a transmission failure
            Vector args;
            IOException e = (IOException)reason;
            // A "DISKSPACE" prefix selects the server-full message. A "000" prefix selects
            // MODE_ABORT on retry, and those three characters are stripped before display.
            boolean serverFull = e.getMessage().startsWith("DISKSPACE");
            boolean sockets = e.getMessage().startsWith("000");
            // Post-increment: the check sees the count before this failure. With maxRetries 5,
            // failures one to five retry and the sixth gives up.
            if( retryCount++ >= maxRetries)
            {
                onTransmitFailed(client, serverFull);
            }
            else
            {
                if(serverFull)
                {
                    showError(getPhrase(517));
                }
                else
                {
                    args = new Vector();
                    String msg = e.getMessage();
                    // Removes the three-character prefix so it does not appear in the dialog.
                    if( sockets ) msg = msg.substring(3);
                    args.addElement( msg );
                    showError(formatPhrase(518, args));
                }
                args = new Vector();
                args.addElement("" + retryCount);
                args.addElement("" + maxRetries);
                // Phrase 519 receives the retry count and the maximum, for example "1" and "5".
                setStatus(formatPhrase(519, args));
                // Blocks the thread that delivered the notice for seven seconds before telling the
                // sender how to continue.
                try
                {
                    // Rest a bit before attempting again
                    Thread.sleep(7000);
                }
                catch(InterruptedException e2)
                {
                }
                if(sockets)
                {
                    client.setMode(OrderRecordSender.MODE_ABORT);
                }
                else
                {
                    client.setMode(OrderRecordSender.MODE_REPEAT);
                }
            }
        }
        else if(observed instanceof BigFixed)
        {
            // Progress update
            int pc = ((Integer)reason).intValue();
            // The Integer percentage is appended to phrase 506, so 42 gives that phrase followed
            // by "42%".
            setStatus(getPhrase(506) + pc + "%");
        }
    }

    //
    // Handle failure of server transmission
    //
    protected void onTransmitFailed(OrderRecordSender client, boolean serverFull)
    {
        // Sets MODE_ABORT on the sender and re-enables inputs so the user can send again. Phrase
        // 523 receives the continue and submit button labels.
        setStatus(getPhrase(520));
        
        client.setMode(OrderRecordSender.MODE_ABORT);

        // Display a warning
        String msg;
        if(serverFull)
            msg = getPhrase(521);
        else
            msg = getPhrase(522);
        Vector args = new Vector();
        args.addElement(continueButton.getLabel());
        args.addElement(submitButton.getLabel());
        // The button-label text from phrase 523 is appended to phrase 521 or 522.
        msg += formatPhrase(523, args);
        showError(msg);

        // Re-enable the inputs
        disableInputs(false);
        // Restores the cursor that submitOrder switched to wait, along with the inputs.
        setCursor(Frame.DEFAULT_CURSOR);
    }

    //
    // Handle completion of server transmission
    //
    protected void onTransmitDone(OrderRecordSender client)
    {
        // client is not used here. Test mode passes null.
        setStatus(getPhrase(524));
        setCursor(Frame.DEFAULT_CURSOR);

        if ( ! checkJvm() )
        {
            // Unfit JVM: tell the user and continue when the dialog is closed
            Vector args = new Vector();
            // The order number fills the placeholder in phrase 556. The bounce then waits for
            // onDialogClosed.
            args.addElement(order.orderNumber);
            awaitingConfirm = true;
            pendingButton = continueButton;
            showError(formatPhrase(556, args));
            return;
        }
        else
            bounceToPage(continueButton);
    }

    /**
     * Builds a URL beside CGI_URL and tells the browser to open it in the applet's own window. The
     * button label becomes the ACTION value.
     */
    protected void bounceToPage(Button action)
    {
        try
        {
            URL sc = new URL(cgiUrl);
            // Pads to six digits: cgiId 42 gives "00000042", and the last six characters are
            // "000042".
            String cgiStr = "000000" + cgiId;
            cgiStr = cgiStr.substring(cgiStr.length()-6);
            // RANDOM is a fresh value on every call, so no two requested URLs are alike. The order
            // number is inserted without URL encoding.
            String query = "?RANDOM=" + Math.random()
             + "&SEQUENCE=" + sequence +  "&ACTION=" + urlEncode(action.getLabel())
             + "&ORDERNUMBER=" + order.orderNumber + "&REFPAGE=" + urlEncode(refPage);
             if(shopId != null) query += "&SHOP=" + urlEncode(shopId); 
            String pathname = "os" + cgiStr + cgiExtension + query;
            // The path is resolved against cgiUrl, so it replaces that URL's last path segment.
            URL url = new URL(sc, pathname);

            if(testMode) System.out.print("GETting URL " + url);

            // "_self" replaces the page that holds the applet.
            getAppletContext().showDocument(url, "_self");
        }
        catch(MalformedURLException e)
        {
            // Shouldn't happen...
            checkParam(false, "EA.BouncePage: "+e.getMessage());
        }
    }

    /**
     * Returns a fixed description ending with APP_TAG in angle brackets.
     */
    public String getAppletInfo()
    {
        return "Written by Alex Sample at Harbor Widgets Inc. (http://www.harbor-widgets.example) for use with Harbor Shopfront.\n\nCopyright (c) Harbor Widgets Inc. 1998-1999 - All rights reserved.\n\nVersion: <" + APP_TAG + ">";
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    //////////////         MRJ 2.0 only
    ////////////////////////////////////////////////////////////////////////////////////////
    /// Check for versions of the VM unfit for duty

    protected boolean checkJvm()
    {
        // Logs the JVM's version and vendor. It returns false only for one exact version and
        // vendor pair, and true for every other.
        System.out.println("Checking JVM version");
        System.out.println("\tJava version: " + System.getProperty("java.version"));
        System.out.println("\tJVM vendor: " + System.getProperty("java.vendor"));
        if (System.getProperty("java.version").equals("1.1.3"))
        {
            if( System.getProperty("java.vendor").equals("Apple Computer, Inc.") )
            {
                System.out.println("\tApple MRJ 2.0 found");
                return false;
            }
        }
        return true;
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    //////////////         Timing data from user events
    ////////////////////////////////////////////////////////////////////////////////////////
    protected void recordKeyTiming( Event event )
    {
        // Only these five event kinds are timed. Each gap in milliseconds is cast to a byte, so
        // 300 stores 44 and 1000 stores -24. The slot index wraps at 128, so the 129th event
        // overwrites slot 0.
        long offset;
        switch (event.id)
        {
        case Event.ACTION_EVENT:
        case Event.KEY_PRESS:
        case Event.KEY_ACTION:
        case Event.LIST_SELECT:
        case Event.MOUSE_MOVE:
            offset = event.when - lastEventTime; // In milliseconds
            lastEventTime = event.when;
            keyTimings[eventCount % keyTimings.length] = (byte)offset;
            eventCount++;
            break;
        }
    }

}
