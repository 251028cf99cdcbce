/*
 * Parses the channel config from the directory named by the stub.data property. It expects a
 * config for the file as stored, and null once the first matrix value starts with a non-number.
 */
package com.pelnetia.connect.config.parser;

import com.pelnetia.connect.core.ApplicationManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ConfigParserTest {

    @Test
    public void aMatrixPieceThatIsNoNumberFailsTheConfig() throws Exception {
        ApplicationManager.getDefaultManager().setContext(RuntimeEnvironment.getApplication());
        String config = new String(Files.readAllBytes(Paths.get(System.getProperty("stub.data"), "primary/config/ch1.json")), StandardCharsets.UTF_8);
        assertNotNull(ConfigParser.parseConfig(new JSONObject(config)));
        // replaceFirst alters only the first text matching "matrix": "1, so exactly one matrix
        // piece becomes x. If the file held no such text, the string would stay the same and
        // assertNull would fail.
        assertNull(ConfigParser.parseConfig(new JSONObject(config.replaceFirst("\"matrix\": \"1,", "\"matrix\": \"x,"))));
    }
}
