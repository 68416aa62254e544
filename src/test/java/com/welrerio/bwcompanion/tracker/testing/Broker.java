package com.welrerio.bwcompanion.tracker.testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Tests' side of the MQTT broker (stubs/mosquitto, started by scripts/test.sh): publishes as the
 * watch or the backend would, on the plain listener; reads the broker's log (connections,
 * subscriptions); stops and starts the broker.
 */
public final class Broker {

    private Broker() {
    }

    private static String property(String name) {
        String value = System.getProperty(name);
        if (value == null) {
            fail(name + " not set: run the tests through scripts/test.sh");
        }
        return value;
    }

    public static File dataDir() {
        return new File(property("mqtt.data"));
    }

    /** Publishes one message (QoS 1) on the broker's plain listener. */
    public static void publish(String topic, JSONObject payload) throws Exception {
        MqttClient client = new MqttClient("tcp://localhost:" + property("mqtt.port"),
                "test-" + System.nanoTime(), new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(true);
        client.connect(options);
        client.publish(topic, payload.toString().getBytes(StandardCharsets.UTF_8), 1, false);
        client.disconnect();
        client.close();
    }

    /** What the broker logged so far (connections, subscribes, unsubscribes). */
    public static String log() throws Exception {
        return new String(Files.readAllBytes(new File(dataDir(), "mosquitto.log").toPath()), StandardCharsets.UTF_8);
    }

    public static void stop() throws Exception {
        run("stubs/mosquitto/stop.sh");
    }

    /** Starts the broker again with the configuration scripts/test.sh gave it. */
    public static void start() throws Exception {
        run("stubs/mosquitto/start.sh");
    }

    private static void run(String script) throws Exception {
        Process process = new ProcessBuilder(script, dataDir().getPath()).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(script + ": " + out, 0, process.waitFor());
    }
}
