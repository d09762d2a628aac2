package Plugins.jMailAgent.agent;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

import Plugins.jMailAgent.config.Settings;

public class NotifyTest extends AgentHarness
{
	static int vibrations;

	/** Counts the phone's vibrations, handing every device call on. */
	static void countVibrations()
	{
		final Device device = DeviceFactory.getDevice();
		DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] { Device.class },
				(proxy, method, args) -> {
					if (method.getName().equals("vibrate")) vibrations++;
					return method.invoke(device, args);
				}));
	}

	@Test
	public void vibrationBySettingAndSilentMode() throws Exception
	{
		countVibrations();
		Settings.putInt(56, 1);
		NotificationSender.notifyUser(NotificationSender.EVENT_MESSAGE);
		assertEquals(1, vibrations);
		MessageCanvas.KEY_ACTIONS[1] = 6;
		jMailAgent.handleKeyAction(1);
		NotificationSender.notifyUser(NotificationSender.EVENT_ONLINE);
		assertEquals("silent", 1, vibrations);
		jMailAgent.handleKeyAction(1);
		Settings.putInt(56, 2);
		NotificationSender.notifyUser(NotificationSender.EVENT_MESSAGE);
		assertEquals("only while locked", 1, vibrations);
		LockScreen.lock();
		NotificationSender.notifyUser(NotificationSender.EVENT_MESSAGE);
		assertEquals(2, vibrations);
	}
}
