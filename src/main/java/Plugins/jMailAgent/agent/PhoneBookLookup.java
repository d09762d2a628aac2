/*
 * Lets the user pick a phone book number for the SMS form. show reads every used phone book record
 * into a list screen with an icon per number type, keeping the numbers in an array indexed by item
 * id. commandAction then copies the chosen number into the form's first field and returns to the
 * form.
 */
package Plugins.jMailAgent.agent;

import com.motorola.phonebook.PhoneBookRecord;

import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import midlettocoreletlib.lcdui.Command;
import midlettocoreletlib.lcdui.CommandListener;
import midlettocoreletlib.lcdui.Displayable;
import midlettocoreletlib.lcdui.TextField;

public class PhoneBookLookup implements CommandListener
{
  private static String[] numbers = null;
  private static Image[] typeIcons = null;
  
  private static MessageCanvas listScreen = null;
  
  public static void show() { try
    {
      PhoneBookRecord record = new PhoneBookRecord();
      listScreen = new MessageCanvas("Справочник", false);
      loadTypeIcons();
      // Used records are the total less the available ones; records are then read by index from 1,
      // and item id index - 1 points into numbers.
      int count = PhoneBookRecord.getNumberRecords(0) - PhoneBookRecord.getAvailableRecords(0);
      numbers = new String[count];
      
      int index = 1;
      for (; index <= count; index++)
      {
        try
        {
          record.getRecord(index, 0);
        }
        catch (Exception e) {
          System.out.println(e.getMessage());
          // A record that cannot be read is skipped, leaving its numbers slot null.
          continue;
        }
        int iconType = record.type;
        if (iconType <= 6)
        {
          listScreen.addIconItem(typeIcons[iconType], record.name, index - 1);
          
          numbers[(index - 1)] = record.telNo;
        }
      }
      listScreen.addCommand(new Command("Назад", Command.BACK, 1));
      listScreen.setLeftCommand(
        new Command("OK", Command.OK, 1));
      listScreen.setCommandListener(new PhoneBookLookup());
      listScreen.showDefault();
    } catch (Exception e) {
      System.out.println(new StringBuffer().append("Lookup: ").append(e.getMessage()).toString());
    }
  }
  
  // Splits the strip of 16x16 phone book type icons.
  public static void loadTypeIcons() {
    Image srcImage = null;
    try
    {
      srcImage = Image.createImage("/Plugins/jMailAgent/res/types.png");
    }
    catch (IOException e)
    {
      System.out.println("No file: res/types.png");
      return;
    }
    // A 112-pixel strip gives 7 icons, types 0 to 6, as accepted by show; pixels past the last
    // full 16 are ignored.
    int numTypeIcons = srcImage.getWidth() / 16;
    typeIcons = new Image[numTypeIcons];
    for (int i = 0; i < numTypeIcons; i++)
    {
      typeIcons[i] = Image.createImage(srcImage, i * 16, 0, 16, 16, Sprite.TRANS_NONE);
    }
  }
  
  public void commandAction(Command c, Displayable d)
  {
    // The length check covers an empty phone book; Back and OK both end at the SMS form.
    if ((c.getCommandType() == Command.OK) && 
      (numbers.length > 0))
    {
      System.out.println(numbers[listScreen.getSelectedId()]);
      String number = numbers[listScreen.getSelectedId()];
      int pos = 0;
      // A leading '+' is dropped: "+1234" becomes "1234".
      if (number.startsWith("+")) pos++;
      ((TextField)jMailAgent.smsForm.get(0)).setString(number.substring(pos));
    }
    JAgent.display.setCurrent(jMailAgent.smsForm);
    
    listScreen = null;
  }
}
