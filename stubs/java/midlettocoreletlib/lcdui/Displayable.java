// Stand-in for midlettocoreletlib's Displayable: every screen below is a MicroEmulator
// javax.microedition.lcdui screen that also carries this type.
package midlettocoreletlib.lcdui;

public interface Displayable
{
}
