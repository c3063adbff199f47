/*
 * Lets the user upload a photo of a paper-signed bill, taken with the camera or picked from the
 * gallery, and then unlocks a step to call customer service. Each button starts an activity for a
 * result, and onActivityResult routes it by request code: 1001 is the camera and 1002 is the
 * gallery. The result is decoded into imageBitmap and the file is sent by UploadPaperSigningBill
 * on UPLOAD_EXECUTOR. When the upload finishes, uploadPaperSigningHandler reads the JSON reply.
 * Only rt_id "1" shows the stored bitmap, brightens step 2 and enables the call button; any other
 * reply resets that UI.
 */
package com.obtetec.gettaxi.pay;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.obtetec.gettaxi.ModuleActivity;
import com.obtetec.gettaxi.OnTaskCompletedOld;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.asynctask.UploadPaperSigningBill;
import com.obtetec.gettaxi.chatting.upload.ChatFileUtil;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.util.JDialog;
import com.obtetec.util.PermissionTool;
import com.obtetec.util.TakePhotoUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class PayMpayPaperSigning extends ModuleActivity {
    /**
     * Static, so it is shared by every instance of this screen; uploads run one at a time in the
     * order they are submitted.
     */
    private static final ExecutorService UPLOAD_EXECUTOR = Executors.newSingleThreadExecutor();
    public TaxiApp app;
    /**
     * Set in onActivityResult before the upload starts and read later by the success branch of
     * uploadPaperSigningHandler, so it holds the image of the most recent selection.
     */
    public Bitmap imageBitmap;
    /**
     * In the camera flow this is the FileProvider output location handed to the camera app and
     * read back after capture; in the gallery flow it is replaced by the picked content URI.
     */
    public Uri imageUri;
    public MtaxiButton btnBack;

    public ImageView imgUploadImage;
    public TextView textStep1Msg;
    public MtaxiButton btnUploadCamera;
    public MtaxiButton btnUploadPicture;

    public MtaxiButton btnCallCS;
    public ScrollView scrollView;

    /**
     * Its alpha acts as the step's visual enabled state: 0.3 while no upload has succeeded and 1
     * after one has.
     */
    public LinearLayout viewStep2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_mpay_paper_signing);

        // inie may call finish(), but onCreate keeps running, so views and listeners are still set
        // up on a screen that is closing.
        inie();
        findView();
        setListener();
    }

    /**
     * On API 33 and above it checks the media-image permission, and below that the storage
     * permission. If the check fails it requests the permission and finishes at once, so the user
     * must reopen the screen after granting it. app is assigned in every case.
     */
    public final void inie() {
//        用來判斷Android 13
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!checkMediaImagePermission()) {
                requestMediaImagePermission();
                finish();
            }
        }else{
            if (!checkStoragePermission()) {
                requestStoragePermission();
                finish();
            }
        }
        app = (TaxiApp) getApplicationContext();
    }

    private void findView() {
        btnBack = findViewById(R.id.btn_back);
        imgUploadImage = findViewById(R.id.img_upload_image);
        textStep1Msg = findViewById(R.id.text_step1_msg);
        btnUploadCamera = findViewById(R.id.btn_upload_camera);
        btnUploadPicture = findViewById(R.id.btn_upload_picture);
        btnCallCS = findViewById(R.id.btn_call_cs);
        scrollView = findViewById(R.id.scroll);
        viewStep2 = findViewById(R.id.view_step2);
    }

    private void setListener() {
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnUploadCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    // Without camera permission only the request (code 11) is made, and the user
                    // has to tap again once it is granted.
                    if (!PermissionTool.checkPermission(app, Manifest.permission.CAMERA)) {
                        PermissionTool.requestCameraPermission(PayMpayPaperSigning.this,
                                11);
                    } else {
                        String absolutePath = getFilesDir().toString();

                        // Every capture targets the same temp.jpg in internal storage, so each new
                        // photo overwrites the last one.
                        File file = new File(absolutePath, "temp.jpg");

                        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // The file is exposed through the FileProvider authority packageName +
                        // ".fileprovider" so the camera app can write into private storage; with
                        // EXTRA_OUTPUT set, the full image lands in that file.
                        imageUri = FileProvider.getUriForFile(
                                PayMpayPaperSigning.this,
                                getPackageName() + ".fileprovider",
                                file);
                        camera.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                        // Request code 1001 selects the camera branch in onActivityResult.
                        startActivityForResult(camera, 1001);
                    }
                } catch (Exception e) {
                    e.toString();
                    e.printStackTrace();
                }
            }
        });

        btnUploadPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    // Request code 1002 selects the gallery branch in onActivityResult.
                    startActivityForResult(Intent.createChooser(intent, app.getString(R.string.mpay_refuse_upload_select)),
                            1002);
                } catch (Exception e) {
                    e.toString();
                    e.printStackTrace();
                }
            }
        });

        btnCallCS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog shows the configured customer-service number as its message. Its
                // positive button dials that number and its negative button only dismisses.
                JDialog.showDialog(
                        PayMpayPaperSigning.this,
                        app.getString(R.string.note),
                        app.getPaySettings().getmPayCsPhone(),
                        app.getString(R.string.mpay_paper_signing_step2_call_cs),
                        app.getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // ACTION_DIAL opens the dialer with the number filled in. If the
                                // phone check fails, only a permission request is made and nothing
                                // is dialed.
                                if (checkPhonePermission()) {
                                    Intent intent = new Intent(Intent.ACTION_DIAL);
                                    intent.setData(Uri.parse("tel:" + app.getPaySettings().getmPayCsPhone()));
                                    startActivity(intent);
                                } else {
                                    requestPhonePermission();
                                }
                            }
                        },
                        true,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        },
                        -1);
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1001) {
//            拍照
            if (resultCode == RESULT_OK) {
                try {
                    // The bitmap is decoded before the upload so the success callback has an image
                    // to display.
                    imageBitmap = TakePhotoUtils.getBitmapFormUri(this, imageUri);
                    // The upload starts only when camera permission is still granted and a file
                    // was resolved; otherwise nothing is uploaded and no message appears.
                    if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED){
                        File imgFile = ChatFileUtil.getFileFromCamera(this, data);
                        if (imgFile != null) {
                            UploadPaperSigningBill asyncTask = new UploadPaperSigningBill(app, uploadPaperSigningHandler);
                            asyncTask.executeOnExecutor(
                                    UPLOAD_EXECUTOR,
                                    new File[]{imgFile});
                        }
                    }
                } catch (Exception e) {
                    e.toString();
                    e.printStackTrace();
                }
            } else if (resultCode == RESULT_CANCELED) {
                JDialog.showMessage(
                        PayMpayPaperSigning.this,
                        app.getString(R.string.note),
                        app.getString(R.string.mpay_cancel_camera));
            }
        } else if (requestCode == 1002) {
//            從相簿選取照片
            if (resultCode == RESULT_OK) {
                try {
                    // If data is null, this throws, and the catch below shows the upload-failed
                    // message. Unlike the camera branch, every failure here is reported to the
                    // user.
                    imageUri = data.getData();
                    imageBitmap = TakePhotoUtils.getBitmapFormUri(this, imageUri);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    File[] imgFile = new File[1];
                    imgFile[0] = ChatFileUtil.geFileFromAlbum(this, data);

                    UploadPaperSigningBill asyncTask = new UploadPaperSigningBill(app, uploadPaperSigningHandler);
                    asyncTask.executeOnExecutor(
                            UPLOAD_EXECUTOR,
                            imgFile);
                } catch (Exception e) {
                    e.toString();
                    e.printStackTrace();
                    JDialog.showMessage(
                            PayMpayPaperSigning.this,
                            app.getString(R.string.note),
                            app.getString(R.string.mpay_pay_paper_signing_bill_upload_failed));
                }
            } else if (resultCode == RESULT_CANCELED) {
                JDialog.showMessage(
                        PayMpayPaperSigning.this,
                        app.getString(R.string.note),
                        app.getString(R.string.mpay_cancel_album));
            }
        }
    }

    /**
     * Receives the upload reply as a JSON string. Success means the rt_id value equals "1". Any
     * other value, or a reply that fails to parse or lacks rt_id, takes a failure path that clears
     * the preview, restores the step 1 text, dims step 2 and disables the call button.
     */
    public OnTaskCompletedOld uploadPaperSigningHandler = new OnTaskCompletedOld() {
        @Override
        public void onTaskCompleted(String result) {
            try {
                JSONObject status = new JSONObject(result);

                if ("1".equals(status.getString("rt_id"))) {
                    JDialog.showMessage(
                            PayMpayPaperSigning.this,
                            app.getString(R.string.note),
                            app.getString(R.string.mpay_pay_paper_signing_bill_upload_ok));

                    imgUploadImage.setImageBitmap(imageBitmap);
                    imgUploadImage.setVisibility(View.VISIBLE);
                    textStep1Msg.setText(app.getString(R.string.mpay_paper_signing_step1_msg_success));
                    viewStep2.setAlpha(1);
                    btnCallCS.setEnabled(true);

//                    btnCallCS下移
                    scrollView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    }, 100);
                } else {
                    JDialog.showMessage(
                            PayMpayPaperSigning.this,
                            app.getString(R.string.note),
                            app.getString(R.string.mpay_pay_paper_signing_bill_upload_failed));

                    imgUploadImage.setImageResource(R.color.transparent);
                    imgUploadImage.setVisibility(View.GONE);
                    textStep1Msg.setText(app.getString(R.string.mpay_paper_signing_step1_msg));
                    viewStep2.setAlpha((float)0.3);
                    btnCallCS.setEnabled(false);
                }
            } catch (Exception e) {
                JDialog.showMessage(
                        PayMpayPaperSigning.this,
                        app.getString(R.string.note),
                        app.getString(R.string.mpay_pay_paper_signing_bill_upload_failed));

                imgUploadImage.setImageResource(R.color.transparent);
                imgUploadImage.setVisibility(View.GONE);
                textStep1Msg.setText(app.getString(R.string.mpay_paper_signing_step1_msg));
                viewStep2.setAlpha((float)0.3);
                btnCallCS.setEnabled(false);
            }

            // Reached after the success, failure and parse-error paths alike.
            JDialog.cancelLoading();
        }
    };
}
