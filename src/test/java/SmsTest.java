import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.junit.Test;

/** The project's SMS simulation (package messaging). */
public class SmsTest
{
    @Test
    public void aTextMessageIsSentToTheNumberOpened() throws Exception
    {
        MessageConnection connection = (MessageConnection) messaging.Connector.open("sms://10086");
        TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
        message.setPayloadText("DPCQ2");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Autoflush and the same UTF-8 charset on both ends keep the Chinese text intact in the
        // buffer.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try
        {
            connection.send(message);
        }
        finally
        {
            // Restored in finally so a failing send cannot leave later tests writing into the
            // buffer.
            System.setOut(stdout);
        }
        assertEquals("sms://10086", message.getAddress());
        assertTrue(out.toString("UTF-8").contains("发送短信到 sms://10086: DPCQ2"));
    }
}
