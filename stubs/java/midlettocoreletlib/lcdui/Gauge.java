// Stand-in for midlettocoreletlib's Gauge: MicroEmulator's javax.microedition Gauge.
package midlettocoreletlib.lcdui;

public class Gauge extends javax.microedition.lcdui.Gauge
{
	public Gauge(String label, boolean interactive, int maxValue, int initialValue)
	{
		super(label, interactive, maxValue, initialValue);
	}
}
