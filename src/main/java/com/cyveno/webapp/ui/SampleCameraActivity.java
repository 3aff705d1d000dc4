/*
 * Lets the user pick one or more images in the system picker and uploads each one as a multipart
 * form post. It returns the collected addresses and codes to the caller as an ImageInfo under the
 * data extra. onCreate opens the picker, onActivityResult gathers the chosen Uris, and upload runs
 * on a new thread because OkHttp's execute blocks. The result is set and the screen finished back
 * on the UI thread. The form fields and the server base address come from the extras of the intent
 * that started this screen.
 */
package com.cyveno.webapp.ui;

import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Toast;

import com.cyveno.common.CommonReceive;
import com.cyveno.common.Constants;
import com.cyveno.common.ImageInfo;
import com.cyveno.common.okhttp.CommonOkHttpClient;
import com.cyveno.gxsxm.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 文件描述: 选择本机图片并上传, 返回上传后的地址与编码(ImageInfo, extra "data")
 */
public class SampleCameraActivity extends FragmentActivity {

    /**
     * Request code that ties the picker's answer to onActivityResult.
     */
    private static final int PICK_IMAGES = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sample_camera);
        findViewById(R.id.tv_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Only on a fresh start. After recreation the picker was already launched and its answer
        // is still delivered, so launching it again would open a second picker.
        if (savedInstanceState == null) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.addCategory(Intent.CATEGORY_OPENABLE);
            pick.setType("image/*");
            // Lets the picker return several images in ClipData rather than a single Uri in
            // getData.
            pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            startActivityForResult(Intent.createChooser(pick, "选择图片"), PICK_IMAGES);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancel or an empty answer leaves this screen open; the return button then finishes it
        // without a result.
        if (requestCode != PICK_IMAGES || resultCode != RESULT_OK || data == null) {
            return;
        }
        final List<Uri> images = new ArrayList<Uri>();
        ClipData clip = data.getClipData();
        // Several picks arrive as ClipData, while a single pick may come only through getData, so
        // both are read. If neither is set, the list stays empty and upload returns RESULT_OK with
        // empty strings.
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                images.add(clip.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            images.add(data.getData());
        }
        // Network calls are not allowed on the main thread, so the uploads run on a plain
        // background thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                upload(images);
            }
        }).start();
    }

    /**
     * 逐张上传, 任何一张失败即提示错误并不返回数据
     */
    private void upload(List<Uri> images) {
        // The extras are read once, and each request repeats the same four form fields taken from
        // them.
        Bundle extras = getIntent().getExtras();
        StringBuilder urls = new StringBuilder();
        StringBuilder codes = new StringBuilder();
        String error = null;
        try {
            // Each image gets its own request, in selection order, so the nth address and the nth
            // code in the result belong to the nth image.
            for (Uri image : images) {
                // The file part is named after the provider's display name and carries the whole
                // image, already read into memory.
                RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("sid", extras.getString("sid"))
                        .addFormDataPart("empacct", extras.getString("empacct"))
                        .addFormDataPart("cust_no", extras.getString("cust_no"))
                        .addFormDataPart("empname", extras.getString("empname"))
                        .addFormDataPart("file", fileName(image),
                                RequestBody.create(MediaType.parse("image/*"), read(image)))
                        .build();
                Request request = new Request.Builder()
                        .url(extras.getString("url") + Constants.UPLOAD_URL).post(body).build();
                Properties answer = new Properties();
                // try-with-resources closes the response and releases its connection on both the
                // success path and the error path. A non-2xx status becomes an IOException, so it
                // is reported like a network failure.
                try (Response response = CommonOkHttpClient.getIntence().newCall(request).execute()) {
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    // The body is parsed as key=value lines holding isSucc, errorDesc, sysTime,
                    // url and code.
                    answer.load(new StringReader(response.body().string()));
                }
                CommonReceive receive = new CommonReceive();
                receive.isSucc = answer.getProperty("isSucc");
                receive.errorDesc = answer.getProperty("errorDesc");
                receive.sysTime = answer.getProperty("sysTime");
                // Only an isSucc of 1 counts as success. Any other value, or none, stops the loop
                // at this image, and String.valueOf turns a missing errorDesc into the text null.
                if (!"1".equals(receive.isSucc)) {
                    error = String.valueOf(receive.errorDesc);
                    break;
                }
                // The comma goes before every value except the first: P1 followed by P2 gives
                // P1,P2.
                urls.append(urls.length() == 0 ? "" : ",").append(answer.getProperty("url"));
                codes.append(codes.length() == 0 ? "" : ",").append(answer.getProperty("code"));
            }
        } catch (IOException e) {
            // An IOException from reading the file or from the call also ends the loop, and its
            // message is shown in the toast.
            error = "上传失败: " + e.getMessage();
        }
        // These are copied into final locals because the anonymous Runnable can only capture final
        // values.
        final String message = error;
        // The info is built even on failure, holding whatever succeeded before the error, but it
        // is only returned when message is null.
        final ImageInfo info = new ImageInfo(urls.toString(), codes.toString());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any error cancels the whole result, so the caller gets no data even when earlier
                // images were already sent.
                if (message != null) {
                    Toast.makeText(SampleCameraActivity.this, message, Toast.LENGTH_LONG).show();
                    setResult(RESULT_CANCELED);
                } else {
                    setResult(RESULT_OK, new Intent().putExtra("data", info));
                }
                finish();
            }
        });
    }

    /**
     * Reads the whole stream into memory in 8 KB chunks. If the Uri cannot be opened,
     * openInputStream throws an IOException, which upload reports.
     */
    private byte[] read(Uri image) throws IOException {
        try (InputStream in = getContentResolver().openInputStream(image)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            return out.toByteArray();
        }
    }

    /**
     * Asks the provider for the display name. With no cursor or no row, it falls back to the Uri's
     * last path segment, for example a.jpg for a file Uri ending in /a.jpg.
     */
    private String fileName(Uri image) {
        Cursor cursor = getContentResolver().query(image, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return cursor.getString(0);
                }
            } finally {
                // finally closes the cursor even when the name is returned from inside the try.
                cursor.close();
            }
        }
        return image.getLastPathSegment();
    }
}
