// Stand-in for midlettocoreletlib's MIDlet: MicroEmulator's javax.microedition MIDlet.
package midlettocoreletlib.midlet;

public abstract class MIDlet extends javax.microedition.midlet.MIDlet
{
}
