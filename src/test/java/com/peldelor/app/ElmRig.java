/*
 * This is the base for tests that talk to ChatEngine. Before each test it makes a new Elm327.Car,
 * hands it to ElmShadows for the Bluetooth and USB paths with a USB baud of 115200, and opens a
 * listener on WifiElm.DEFAULT_PORT. After each test it disconnects the engine and closes the
 * listener, freeing the port for the next test.
 */
package com.peldelor.app;

import com.peldelor.app.obd.WifiElm;
import com.peldelor.stubs.Elm327;
import com.peldelor.stubs.ElmShadows;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;

/** A fresh car behind the Wi-Fi, Bluetooth and USB adapters for each test, and the app's engine. */
@RunWith(RobolectricTestRunner.class)
public abstract class ElmRig {
    protected Elm327.Car car;
    protected ChatEngine engine;
    private ServerSocket wifi;

    @Before
    public void startCar() throws Exception {
        car = new Elm327.Car();
        ElmShadows.car = car;
        ElmShadows.usbBaud = 115200;
        wifi = Elm327.listen(car, WifiElm.DEFAULT_PORT);
        engine = ChatEngine.get(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopCar() throws Exception {
        engine.handleMessage("disconnect", null);
        wifi.close();
    }

    protected JSONObject say(String text) {
        return engine.handleMessage(text, null);
    }

    protected String reply(String text) {
        return say(text).optString("reply");
    }
}
