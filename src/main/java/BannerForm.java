/*
 * Shows a closing banner form whose content depends on the application properties read through
 * getAppProperty. showBanner must run first, because it fills in the static caution text and link
 * property that the private constructor reads. It then either displays a new form or ends the
 * MIDlet. The constructor builds the image and text items and records linkUrl, and commandAction
 * opens that address when Yes is chosen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

public final class BannerForm extends Form implements CommandListener {

    protected BannerForm() {
        super( null);
    }
  
    /**
     * Builds the form from the static messages array. Any exception while building, such as
     * Image.createImage failing on a missing banner resource, ends the MIDlet instead of
     * propagating to showBanner.
     */
    private BannerForm(MIDlet midlet) {
        super(null);
        System.gc();
  
        this.midlet = midlet;
  
        try {
            //
            // Create the GUI
            //
            endCommand = new Command( endLabel, Command.EXIT, 0);
            yesCommand = new Command( yesLabel, Command.OK,   0);
  
            bannerImage = Image.createImage( bannerPath);
            bannerItem  = new ImageItem( null, bannerImage, Item.LAYOUT_CENTER, null);
  
            // A missing or empty link property leaves linkItem null, so the default site text is
            // shown and becomes the address to open.
            if ( linkProperty == null)
                linkItem = null;
            else if ( linkProperty.compareTo( "") == 0)
                linkItem = null;
            else {
                linkItem = new StringItem( "", linkProperty, StringItem.HYPERLINK);
  
                linkItem.setFont( Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                linkItem.setLayout( Item.BUTTON | Item.HYPERLINK | Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER);
            }
  
            bannerItem.setLayout( Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER);
            append( bannerItem);
  
            for ( int i = 0;  i < messages.length;  i++) {
                // Entries that are a lone space or newline are appended as plain strings through
                // Form.append(String) to give spacing, without the bold button styling.
                if ( messages[ i].compareTo( " ")  == 0  ||  messages[ i].compareTo( "\n") == 0)
                    append( messages[ i]);
                else if ( messages[ i].compareTo( siteUrl) == 0) {
                    // Show the link from the application properties in place of the default site, if one is set
                    if ( linkItem == null) {
                        append( messages[ i]);
                        // linkUrl is assigned only when the siteUrl entry is reached, so it always
                        // matches the address actually displayed.
                        linkUrl = messages[ i];
                    }
                    else {
                        append( linkItem);
                        linkUrl = linkItem.getText();
                    }
                }
                else {
                    StringItem item;
                    
                    // The marker entry is overwritten in the static array with cautionText, which
                    // is either a single space or the GPRS warning. A later construction therefore
                    // finds the replaced text instead of the marker.
                    if ( messages[i].compareTo( cautionMarker) == 0)
                        messages[i] = cautionText;
                    
                    item = new StringItem( "", messages[ i], StringItem.PLAIN);
                    item.setFont( Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                    item.setLayout( Item.BUTTON | Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER);
                    append( item);
                }
            }
  
            addCommand( yesCommand);
            addCommand( endCommand);
            setCommandListener( this);
        }
        catch ( Exception e) {
            this.midlet.notifyDestroyed();
        }
    }
  
    /**
     * End quits at once. Yes opens linkUrl and then quits. Any other command is ignored.
     */
    public final void commandAction(Command command, Displayable displayable){
        if (command == endCommand) {
            midlet.notifyDestroyed();
            return;
        }
        else if (command == yesCommand) {
            // If platformRequest throws, the exception is swallowed and notifyDestroyed is
            // skipped, so the MIDlet keeps running with the form shown.
            try {
                midlet.platformRequest( linkUrl);
                midlet.notifyDestroyed();             
            }
            catch ( Exception e) { }
            return;
        }
    }
  
    public static void showBanner( MIDlet midlet) {
        try {
            // getAppProperty returns null for an undefined key, so compareTo throws and the empty
            // catch leaves cautionText as a single space.
            cautionValue = midlet.getAppProperty( cautionKey);
            if ( cautionValue.compareTo( trueValue) == 0)
                cautionText = gprsWarning;
        }
        catch ( Exception e) {}

        try {
            linkProperty = midlet.getAppProperty( linkKey);
        }
        catch ( Exception e) {
            linkProperty = null;
        }
        
        try {
            // Only the exact value "true" shows the form. Any other value ends the MIDlet, and so
            // does an absent property, whose null makes compareTo throw into the catch below.
            bannerEnabled = midlet.getAppProperty( bannerKey);
        
            if ( bannerEnabled.compareTo( enabledValue)  == 0)
                Display.getDisplay( midlet).setCurrent( new BannerForm( midlet));
            else {
                midlet.notifyDestroyed();
                return;
            }
        }
        catch ( Exception e) {
            midlet.notifyDestroyed();
            return;
        }
    }
    
    protected MIDlet    midlet;
    
    protected Command   endCommand;
    protected Command   yesCommand;
  
    protected Image     bannerImage;
    protected ImageItem bannerItem;
    protected StringItem linkItem;
    protected static String linkProperty;
  
    protected static String bannerEnabled;
    protected static String cautionValue;
    protected static String cautionText       = " ";

    protected static String bannerPath        = "/banner.png";
    protected static String bannerKey         = "banner";
    protected static String linkKey           = "link";

    protected static String cautionKey       = "caution";
    protected static String trueValue        = "true";
    protected static String cautionMarker    = "#caution#";
    protected static String space            = " ";

    protected static String gprsWarning      = "Wap browsing would be charged for GPRS fee by the carriers."; 

    protected static String enabledValue      = "true";
    protected static String endLabel          = "End";
    protected static String yesLabel          = "Yes";
    protected static String siteUrl           = "http://www.acmemobile.example";

    protected static String[] messages        = { "Thank you for playing (C)ACME games!\n",
                                                 "You can find more (C)ACME games at:\n",
                                                 "\n",
                                                 siteUrl,
                                                 "\n",
                                                 "Click \"Yes\" for going to the site\n",
                                                 "or\n",
                                                 "\"End\" for quitting the game...\n",
                                                 "\n",
                                                 cautionMarker
                                                };
    
    /**
     * Assigned during construction and later passed to platformRequest by commandAction.
     */
    protected static String linkUrl;
}
