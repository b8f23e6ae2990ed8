/*
 * Exercises the mail screen against a GreenMail SMTP server that runs inside the test. Before each
 * test, start launches a new server on a free port and sets the mail.smtp.host and mail.smtp.port
 * system properties to it, then sets up the project. Tests use the account helper to fill and
 * confirm the settings dialog. They use awaitToast to wait for the send result, then check the
 * stored preferences and the messages the server received.
 */
package com.prinotra.smart;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.prinotra.smart.util.Mail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import jakarta.mail.internet.MimeMessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The mail screen against a local SMTP server (Mail's host and port point at it). */
@RunWith(RobolectricTestRunner.class)
public class MailTest {

    /**
     * A fresh server is created in start and stopped in stop, so received messages never carry
     * over from one test to the next.
     */
    GreenMail server;

    @Before
    public void start() throws Exception {
        // Port 0 lets the server take any free port; the port actually bound is read back through
        // getSmtp() two lines below.
        server = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        server.start();
        // The only account the server knows; the refused-login test relies on typing a different
        // password than this one.
        server.setUser("robot@gmail.com", "robot@gmail.com", "secret");
        // These properties send the mail code's connection to this local server.
        System.setProperty("mail.smtp.host", "127.0.0.1");
        System.setProperty("mail.smtp.port", String.valueOf(server.getSmtp().getPort()));
        Ui.project();
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Opens the account settings dialog, fills name, password and recipient, and confirms it; the
     * final idle runs the work the confirm posts, so the values are stored before the caller
     * continues.
     */
    static void account(Activity mail, String name, String password, String to) {
        Ui.click(mail.findViewById(R.id.root), mail.getString(R.string.send_gmail_setting));
        android.view.View form = Ui.dialog().getCustomView();
        ((EditText) form.findViewById(R.id.text1)).setText(name);
        ((EditText) form.findViewById(R.id.text2)).setText(password);
        ((EditText) form.findViewById(R.id.text3)).setText(to);
        Ui.dialog().getActionButton(DialogAction.POSITIVE).performClick();
        Ui.idle();
    }

    /**
     * Polls at most 300 times, 20 ms apart (about 6 s), running pending UI work on each pass; if
     * the text never shows, the assert reports the last toast seen.
     */
    static void awaitToast(String text) throws InterruptedException {
        for (int i = 0; i < 300 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(20);
            Ui.idle();
        }
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theAccountIsKeptAndATestMailArrives() throws Exception {
        Activity mail = Ui.openFunction("Mail");
        Ui.click(mail.findViewById(R.id.root), mail.getString(R.string.send_gmail_lesssecureapps));
        // This item leaves the app: it starts a VIEW intent instead of opening a screen of its
        // own.
        assertEquals(Intent.ACTION_VIEW, shadowOf(mail).getNextStartedActivity().getAction());

        account(mail, "robot", "secret", "owner");
        // The name is stored encoded under pref_data_1, so it is read back through Mail.decode.
        assertEquals("robot", Mail.decode(PreferenceManager.getDefaultSharedPreferences(mail).getString("pref_data_1", null)));
        // Reopening the dialog shows the recipient typed earlier, proving it was kept.
        Ui.click(mail.findViewById(R.id.root), mail.getString(R.string.send_gmail_setting));
        assertEquals("owner", ((EditText) Ui.dialog().getCustomView().findViewById(R.id.text3)).getText().toString());
        Ui.dialog().dismiss();

        Ui.click(mail.findViewById(R.id.root), mail.getString(R.string.send_gmail_test));
        awaitToast(mail.getString(R.string.send_gmail_ok));
        MimeMessage received = server.getReceivedMessages()[0];
        assertEquals("owner@gmail.com", received.getAllRecipients()[0].toString());
        assertEquals(mail.getString(R.string.send_gmail_title), received.getSubject());
    }

    @Test
    public void aRefusedLoginSaysSo() throws Exception {
        Activity mail = Ui.openFunction("Mail");
        // The password differs from the server account's "secret", so the login is refused and the
        // error toast is expected.
        account(mail, "robot", "wrong", "");
        Ui.click(mail.findViewById(R.id.root), mail.getString(R.string.send_gmail_test));
        awaitToast(mail.getString(R.string.send_gmail_error));
    }

    @Test
    public void valuesSurviveTheEncodingAndAttachmentsArrive() throws Exception {
        // The round trip covers a space, an @ and a non-ASCII letter; a null input decodes to
        // null.
        assertEquals("p@ss wörd", Mail.decode(Mail.encrypt("p@ss wörd")));
        assertNull(Mail.decode(null));
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.jpg");
        FileOutputStream out = new FileOutputStream(picture);
        // The content does not matter; only the attachment's header is checked.
        out.write(new byte[]{1, 2, 3});
        out.close();
        Mail m = new Mail("robot@gmail.com", "secret");
        m.setTo(new String[]{"owner@gmail.com"});
        m.setFrom("robot@gmail.com");
        m.setSubject("capture");
        m.setBody("see attached");
        m.addAttachment(picture.getPath(), "shot.jpg");
        assertTrue(m.send());
        // The message is read from the server right after send returns true, with no waiting loop.
        String source = com.icegreen.greenmail.util.GreenMailUtil.getWholeMessage(server.getReceivedMessages()[0]);
        // The raw source carries the file name given to addAttachment in the attachment header.
        assertTrue(source.contains("filename=shot.jpg"));
    }
}
