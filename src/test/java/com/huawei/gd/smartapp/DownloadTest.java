/*
 * Checks the bridge's download call. Base64 content given as a data: URI is written to public
 * Downloads under the given file name, then a dialog reports the saved path and its negative
 * button opens the file in a chooser. A name that leaves Downloads, or a call with no content,
 * gets a failure toast, writes nothing and shows no dialog.
 */
package com.huawei.gd.smartapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class DownloadTest extends AppHarness {
    private File downloads;

    @Before
    public void launchScreen() {
        launch(Manifest.permission.CAMERA);
        downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    @Test
    public void aDownloadIsSavedAndItsDialogOpensIt() throws Exception {
        installViewerFor("text/plain");
        jsSDK().download("{\"base64\":\"data:text/plain;base64,aGVsbG8=\",\"filename\":\"report.txt\"}");
        // Waits for a dialog to show rather than for a fixed quiet time, while settleUntil lets
        // worker threads finish the save.
        settleUntil(() -> dialogMessage() != null);
        File saved = new File(downloads, "report.txt");
        // The file must hold the decoded content, not the base64 text or the data: prefix.
        assertEquals("hello", new String(Files.readAllBytes(saved.toPath())));
        assertEquals("已保存到" + saved.getPath(), dialogMessage());

        // The negative button, not the positive one, opens the saved file.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs what the click posted, so the chooser is started before
        // nextStarted reads the queue.
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("hello", new String(app.getContentResolver().openInputStream(view.getData()).readAllBytes()));
    }

    @Test
    public void aNameLeavingDownloadsOrNoContentIsRefusedWithAToast() {
        // "../" would put the file one level above Downloads, which is where the next line looks.
        jsSDK().download("{\"base64\":\"aGVsbG8=\",\"filename\":\"../escaped.txt\"}");
        settleUntil(() -> ShadowToast.shownToastCount() > 0);
        assertFalse(new File(downloads.getParentFile(), "escaped.txt").exists());
        assertEquals("保存失败, 请确保已经授予存储权限后检查内容是否正确", ShadowToast.getTextOfLatestToast());

        // Resetting the toast count makes the next wait see only the second refusal.
        ShadowToast.reset();
        jsSDK().download("{\"filename\":\"empty.txt\"}");
        settleUntil(() -> ShadowToast.shownToastCount() > 0);
        assertFalse(new File(downloads, "empty.txt").exists());
        assertEquals("保存失败, 请确保已经授予存储权限后检查内容是否正确", ShadowToast.getTextOfLatestToast());
        // Neither refusal shows the saved-path dialog.
        assertNull(dialogMessage());
    }
}
