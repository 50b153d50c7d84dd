/*
 * Sets up one MicroEmulator device with no window, so tests can create fonts and images without
 * starting the game. init returns at once when a device is already set.
 */
package unnamed;

import java.io.InputStream;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** A headless MicroEmulator device, so that tests can use fonts and images. */
public class Midp {
	public static void init() {
		if (DeviceFactory.getDevice() != null) {
			return;
		}
		EmulatorContext context = new EmulatorContext() {
			// The display, font manager and input method are made once per context and returned on
			// every call. Only the display component is new each time.
			DeviceDisplay display = new J2SEDeviceDisplay(this);
			FontManager fonts = new J2SEFontManager();
			InputMethod input = new J2SEInputMethod();

			public DisplayComponent getDisplayComponent() {
				return new NoUiDisplayComponent();
			}

			public InputMethod getDeviceInputMethod() {
				return input;
			}

			public DeviceDisplay getDeviceDisplay() {
				return display;
			}

			public FontManager getDeviceFontManager() {
				return fonts;
			}

			// Names such as "/ui/k5.png" resolve from the root of the test classpath.
			public InputStream getResourceAsStream(String name) {
				return Midp.class.getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				return false;
			}
		};
		try {
			// An IOException while creating the device is rethrown unchecked, so init needs no
			// throws clause.
			DeviceFactory.setDevice(DeviceImpl.create(context, Midp.class.getClassLoader(),
					DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
	}
}
