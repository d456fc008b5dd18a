/*
 * Lets the user build a picture from a base photo (taken with the camera or picked from the
 * gallery), a full-size frame drawn over it and any number of movable stickers, and then save the
 * result to storage or share it. Each toolbar action goes through checkPermission, which either
 * asks for storage permission (and camera permission for the camera) or goes straight on;
 * onRequestPermissionsResult resumes the same action once the user answers. Before the action
 * runs, a loaded interstitial ad is shown about half the time, and that ad's onAdClosed callback
 * then performs the action, so each action has two entry paths. Camera and gallery results come
 * back through onActivityResult into the photo view, while save and share render the whole frame
 * layout into one bitmap. The camera output Uri is the one value that must survive between
 * starting a capture and reading it back.
 */
package ui;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.doublenineapps.dussehra.photo.frames.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

/**
 * Keeps the views, the frame and sticker lists, the ads and the pending camera Uri as fields, so
 * every listener and callback wired in onCreate works on the same instances for the activity's
 * lifetime.
 */
public class ImageEditingActivity extends AppCompatActivity {
    /**
     * Base photo view. Both the gallery and the camera results are loaded into it, and it is drawn
     * beneath the frame overlay inside mainFrm.
     */
    private ImageView ivImg;
    /**
     * Container rendered by getBitmapFromView for save and share. Stickers are added to it as
     * child views, so they appear in the output.
     */
    private FrameLayout mainFrm;
    private ProgressBar progressBar;
    /**
     * Frame overlay drawn over the photo. A chosen frame is stretched with FIT_XY to cover the
     * whole view, whatever its aspect ratio.
     */
    private ImageView ivFrm;
    /**
     * Horizontal strip of frame thumbnails. toggleView shows it from the frames button and hides
     * it again, or an ad close can toggle it.
     */
    private HorizontalListView gridFrame;
    /**
     * Horizontal strip of sticker thumbnails. It is hidden again right after a sticker is placed.
     */
    private HorizontalListView gridStickers;


    /**
     * One FrameModel per numbered frame resource pair. A click position in gridFrame is looked up
     * directly in this list, which is the same list handed to frameAdapter.
     */
    private ArrayList<FrameModel> frameList;

    private FrameAdapter frameAdapter;

    /**
     * Sticker counterpart of frameList, indexed by click position in gridStickers.
     */
    private ArrayList<FrameModel> stickerList;

    private FrameAdapter stickerAdapter;
    /**
     * Activity-result codes, read back in onActivityResult. They form a separate channel from the
     * permission codes, so sharing the values 1 and 2 with those codes causes no clash.
     */
    private static final int CAMERA_REQUEST_CODE = 1;
    private static final int GALLERY_REQUEST_CODE = 2;
    /**
     * Content Uri of the file the camera app writes into. openCamera sets it, grabImage reads it,
     * and it is saved and restored across recreation.
     */
    private Uri mImageUri;
    private View mainView;
    /**
     * For each action, decides whether an already loaded ad is shown first. nextBoolean gives
     * roughly an even chance.
     */
    private Random random = new Random();
    /**
     * Permission request codes (0, 1, 2 and 123). checkPermission and onRequestPermissionsResult
     * both switch on them to pick the action to run, so they must stay distinct from one another.
     */
    private static final int REQUEST_STORAGE_DOWNLOAD = 0;
    private static final int REQUEST_STORAGE_SHARE = 1;
    public static final int PERMISSIONS_MULTIPLE_REQUEST = 123;
    public static final int PERMISSIONS_GALLERY_REQUEST = 2;
    /**
     * Static fields, yet each onCreate assigns fresh instances bound to the new activity. Each
     * one's listener calls back into that activity.
     */
    public static InterstitialAd framesInterstitialAd;
    public static InterstitialAd shareInterstitialAd;
    public static InterstitialAd saveInterstitialAd;
    public static InterstitialAd galleryInterstitialAd;
    public static InterstitialAd cameraInterstitialAd;
    /**
     * Cancel buttons of the stickers currently on the frame. Each is added when its sticker is
     * placed and removed when that sticker is deleted.
     */
    private List<View> cancels = new ArrayList<>();


    /**
     * Sets every sticker cancel button to GONE. Each toolbar click calls it first, so for save and
     * share the buttons are not drawn into the rendered bitmap.
     */
    private void hideCancels() {
        for (View view : cancels) {
            view.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored before anything else. After a recreation during a capture, onActivityResult
        // arrives on this new instance and grabImage needs the Uri.
        if (savedInstanceState != null) {
            mImageUri = savedInstanceState.getParcelable("mImageUri");
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The show_banner preference, false when unset, picks one of two layouts. Only the banner
        // layout holds the banner views used further down.
        boolean isBanner = preferences.getBoolean(getString(R.string.show_banner), false);
        if (isBanner) {
            setContentView(R.layout.activity_image_editing_with_banner);
        } else {
            setContentView(R.layout.activity_image_editing);
        }
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The ads start loading at creation so that one may be ready by the time the user taps an
        // action. Their callbacks read view fields only later, when an ad closes.
        initCameraInt();
        initFramesInt();
        initGalleryInt();
        initSaveInt();
        initShareInt();

        mainView = findViewById(R.id.mainView);
        gridFrame = findViewById(R.id.grid_Frame);
        ivImg = findViewById(R.id.iv_img);
        // The photo can be moved with touch. Its listener gets no cancel button, unlike a
        // sticker's.
        ivImg.setOnTouchListener(new MultiTouchListener(null));
        mainFrm = findViewById(R.id.main_frm);
        progressBar = findViewById(com.google.android.gms.R.id.progressBar);


        ivFrm = findViewById(R.id.iv_frm);
        // Touching the frame overlay hides the sticker cancel buttons. It returns false, so the
        // touch is not consumed by this listener.
        ivFrm.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                hideCancels();
                return false;
            }
        });

        // Fills frameList and wires gridFrame before the frames button can toggle it.
        initFrameList();
        LinearLayout frameButton = findViewById(R.id.llFrames);
        frameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideCancels();
                toggleView(gridFrame);
            }
        });

        initStickersList();
        LinearLayout stickerButton = findViewById(R.id.llStickers);
        stickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideCancels();
                toggleView(gridStickers);
            }
        });

        LinearLayout openGalleryButton = findViewById(R.id.open_gallery);
        openGalleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideCancels();
                // Picking from the gallery needs storage permission only. checkPermission's
                // gallery branch then opens the picker, possibly after an ad.
                checkPermission(PERMISSIONS_GALLERY_REQUEST);
            }
        });

        LinearLayout openCameraButton = findViewById(R.id.open_camera);
        openCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideCancels();
                // The camera needs both storage and camera permission, hence the combined request
                // code.
                checkPermission(PERMISSIONS_MULTIPLE_REQUEST);
            }
        });

        ImageView download = findViewById(R.id.iv_download);
        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideCancels();
                // Saving runs through the storage permission check, then an ad or DownloadTask
                // directly.
                checkPermission(REQUEST_STORAGE_DOWNLOAD);
            }
        });

        ImageView share = findViewById(R.id.iv_share);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideCancels();
                // Sharing follows the same permission and ad path as saving, but ends in
                // ShareTask.
                checkPermission(REQUEST_STORAGE_SHARE);
            }
        });

        // The social handles come from preferences. A handle is shown only when its show flag is
        // set, and an unset handle string reads as null.
        if (isBanner) {
            LinearLayout bannerLayout = findViewById(R.id.id_banner);
            bannerLayout.setVisibility(View.VISIBLE);
            String fbId = preferences.getString(getString(R.string.fb_id), null);
            String twitterHandle = preferences.getString(getString(R.string.twitter_handle), null);
            boolean isTwitter = preferences.getBoolean(getString(R.string.show_twitter), false);
            boolean isFb = preferences.getBoolean(getString(R.string.show_fb), false);
            TextView fb = bannerLayout.findViewById(R.id.fb_id);
            if (isFb) {
                fb.setVisibility(View.VISIBLE);
                fb.setText(fbId);
            } else {
                fb.setVisibility(View.GONE);
            }
            TextView twitter = bannerLayout.findViewById(R.id.twitter_handle);
            if (isTwitter) {
                twitter.setVisibility(View.VISIBLE);
                twitter.setText(twitterHandle);
            } else {
                twitter.setVisibility(View.GONE);
            }
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera app may outlive this instance, as on a rotation, so its output Uri is kept.
        outState.putParcelable("mImageUri", mImageUri);
    }

    /**
     * Loads a frames interstitial under the click_int unit id. Closing it reloads the ad and
     * toggles the frame strip.
     */
    private void initFramesInt() {
        framesInterstitialAd = new InterstitialAd(this);
        framesInterstitialAd.setAdUnitId(getString(R.string.click_int));
        framesInterstitialAd.loadAd(new AdRequest.Builder().build());
        framesInterstitialAd.setAdListener(new AdListener() {
            public void onAdClosed() {
                framesInterstitialAd.loadAd(new AdRequest.Builder().build());
                toggleView(gridFrame);
            }

            public void onAdFailedToLoad(int errorCode) {
                framesInterstitialAd.loadAd(new AdRequest.Builder().build());
            }

            public void onAdLeftApplication() {
                framesInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
    }

    /**
     * Each interstitial setup follows the same pattern: load at once, and load again after the ad
     * closes, fails to load or sends the user out of the app, so a later tap can find a loaded ad.
     * onAdClosed also runs the action that showing the ad stood in for; here that is the share
     * task.
     */
    private void initShareInt() {
        shareInterstitialAd = new InterstitialAd(this);
        shareInterstitialAd.setAdUnitId(getString(R.string.share_int));
        shareInterstitialAd.loadAd(new AdRequest.Builder().build());
        shareInterstitialAd.setAdListener(new AdListener() {
            public void onAdClosed() {
                shareInterstitialAd.loadAd(new AdRequest.Builder().build());
                new ShareTask().execute();
            }

            public void onAdFailedToLoad(int errorCode) {
                shareInterstitialAd.loadAd(new AdRequest.Builder().build());
            }

            public void onAdLeftApplication() {
                shareInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
    }

    private void initSaveInt() {
        saveInterstitialAd = new InterstitialAd(this);
        saveInterstitialAd.setAdUnitId(getString(R.string.save_int));
        saveInterstitialAd.loadAd(new AdRequest.Builder().build());
        saveInterstitialAd.setAdListener(new AdListener() {
            public void onAdClosed() {
                saveInterstitialAd.loadAd(new AdRequest.Builder().build());
                // The save action deferred while the ad was on screen starts here, after a fresh
                // load is requested.
                new DownloadTask().execute();
            }

            public void onAdFailedToLoad(int errorCode) {
                saveInterstitialAd.loadAd(new AdRequest.Builder().build());
            }

            public void onAdLeftApplication() {
                saveInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
    }

    private void initCameraInt() {
        cameraInterstitialAd = new InterstitialAd(this);
        // Camera, gallery and frames ads share the click_int unit id but are separate instances,
        // each with its own follow-up action.
        cameraInterstitialAd.setAdUnitId(getString(R.string.click_int));
        cameraInterstitialAd.loadAd(new AdRequest.Builder().build());
        cameraInterstitialAd.setAdListener(new AdListener() {
            public void onAdClosed() {
                cameraInterstitialAd.loadAd(new AdRequest.Builder().build());
                // Opens the camera only after the ad is dismissed, which keeps the ad and the
                // camera app from competing for the screen.
                openCamera();
            }

            public void onAdFailedToLoad(int errorCode) {
                cameraInterstitialAd.loadAd(new AdRequest.Builder().build());
            }

            public void onAdLeftApplication() {
                cameraInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
    }

    private void initGalleryInt() {
        galleryInterstitialAd = new InterstitialAd(this);
        galleryInterstitialAd.setAdUnitId(getString(R.string.click_int));
        galleryInterstitialAd.loadAd(new AdRequest.Builder().build());
        galleryInterstitialAd.setAdListener(new AdListener() {
            public void onAdClosed() {
                galleryInterstitialAd.loadAd(new AdRequest.Builder().build());
                // Opens the picker once the gallery ad is dismissed.
                openGallery();
            }

            public void onAdFailedToLoad(int errorCode) {
                galleryInterstitialAd.loadAd(new AdRequest.Builder().build());
            }

            public void onAdLeftApplication() {
                galleryInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
    }

    /**
     * Swaps only between GONE and VISIBLE. A view that is INVISIBLE is left as it is.
     */
    public void toggleView(View view){
        if(view.getVisibility()==View.GONE){
            view.setVisibility(View.VISIBLE);
        }else if(view.getVisibility()==View.VISIBLE){
            view.setVisibility(View.GONE);
        }
    }

    /**
     * The chosen image comes back through onActivityResult under GALLERY_REQUEST_CODE as the
     * intent's data Uri.
     */
    private void openGallery() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(photoPickerIntent, GALLERY_REQUEST_CODE);
    }

    /**
     * Makes the folder .temp under the external storage root if needed. File.createTempFile then
     * adds a random number between prefix and suffix, giving a name like picture plus digits plus
     * .jpg, and throws IOException when the folder is unusable, which openCamera catches.
     */
    private File createTemporaryFile(String part, String ext) throws Exception {
        File tempDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.temp/");
        if (!tempDir.exists()) {
            tempDir.mkdirs();
        }
        return File.createTempFile(part, ext, tempDir);
    }

    /**
     * Decodes in two passes: first only the image bounds, then the pixels at a reduced sample
     * size. This keeps a large photo from being loaded at full resolution.
     */
    private Bitmap decodeBitmap(Uri theUri, ContentResolver contentResolver) throws IOException {
        Bitmap outputBitmap = null;

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The bounds-only pass reads this stream without producing a bitmap. The stream is
        // consumed afterwards, which is why a second one is opened for the real decode.
        InputStream inputStream = contentResolver.openInputStream(theUri);
        BitmapFactory.decodeStream(inputStream, null, options);
        inputStream.close();

        //getting device pixel width and height
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The target is half the screen in each dimension, rounded down, so a 1080 by 1921 screen
        // gives 540 by 960.
        int devHeight = metrics.heightPixels / 2;
        int devWidth = metrics.widthPixels / 2;
        // BitmapFactory uses inSampleSize as a downscale factor per side. A factor of 4, for
        // example, keeps one pixel for each 4 by 4 block, giving one sixteenth of the pixels.
        options.inSampleSize = Utils.calculateInSampleSize(options, devWidth, devHeight);
        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        inputStream = contentResolver.openInputStream(theUri);
        outputBitmap = BitmapFactory.decodeStream(inputStream, null, options);
        inputStream.close();

        return outputBitmap;
    }

    /**
     * Reads the captured photo from mImageUri into the given view. Any decode or stream failure
     * becomes a toast instead of an exception.
     */
    public void grabImage(ImageView imageView) {
        // mImageUri is set by openCamera, and kept across a recreation in onSaveInstanceState, so
        // this must run after a capture was started from this activity.
        this.getContentResolver().notifyChange(mImageUri, null);
        ContentResolver cr = this.getContentResolver();
        try {
            imageView.setImageBitmap(decodeBitmap(mImageUri, cr));
        } catch (Exception e) {
            Toast.makeText(this, "Failed to load", Toast.LENGTH_LONG).show();
        }
    }



    /**
     * Reserves a unique file name for the capture, exposes it through a FileProvider content Uri
     * and asks the camera app to write the full-size photo there.
     */
    private void openCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File photo;
        try {
            photo = this.createTemporaryFile("picture", ".jpg");
            // Only the unique name is kept. The empty file is deleted so that the camera app
            // creates the file itself.
            photo.delete();
        } catch (Exception e) {
            Toast.makeText(this, "Please check SD card! Image shot is impossible!", Toast.LENGTH_LONG).show();
            return;
        }
        // The authority is the package name plus .provider, so it must match a FileProvider
        // declared with that authority. FileProvider throws IllegalArgumentException for a file
        // outside the paths that provider is configured to expose.
        mImageUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", photo);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
        // Lets the camera app use the content Uri without holding storage permission for this
        // app's files.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        //start camera intent
        startActivityForResult(intent, CAMERA_REQUEST_CODE);

    }



    /**
     * Builds the list from drawables named frame1, frame2 and so on up to the frames integer
     * resource, each paired with thumb_frame of the same number. getIdentifier returns 0 for a
     * name with no drawable, so the count must not exceed the resources that exist.
     */
    private void setFrameList() {

        frameList = new ArrayList<>();
        Resources res = getResources();
        int frameCount = res.getInteger(R.integer.frames);
        for (int i = 1; i <= frameCount; i++) {
            int id = res.getIdentifier("frame" + i, "drawable", getPackageName());
            int thumb = res.getIdentifier("thumb_frame" + i, "drawable", getPackageName());
            frameList.add(new FrameModel(thumb, id));
        }


    }

    /**
     * Pairs st and thumb_st drawables by number. The count is read from the same frames integer as
     * the frame list, so both lists have the same length.
     */
    private void setStickerList() {

        stickerList = new ArrayList<>();
        Resources res = getResources();
        int stickerCount = res.getInteger(R.integer.frames);
        for (int i = 1; i <= stickerCount; i++) {
            int id = res.getIdentifier("st" + i, "drawable", getPackageName());
            int thumb = res.getIdentifier("thumb_st" + i, "drawable", getPackageName());
            stickerList.add(new FrameModel(thumb, id));
        }

    }

    /**
     * The frame list must be built before the adapter, since the adapter and the click handler
     * both use frameList.
     */
    private void initFrameList() {

        setFrameList();

        gridFrame = findViewById(R.id.grid_Frame);
        frameAdapter = new FrameAdapter(this, frameList, true);
        gridFrame.setAdapter(frameAdapter);
        gridFrame.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                int selectedFrameId = frameList.get(position).getFrmId();
                // Replaces the current frame. The frame strip stays open after a choice, so the
                // user can try several frames in a row.
                ivFrm.setImageDrawable(getResources().getDrawable(selectedFrameId));
                ivFrm.setScaleType(ImageView.ScaleType.FIT_XY);
            }
        });



    }

    /**
     * Builds the sticker list, then wires its strip. Each click adds a new sticker rather than
     * replacing one, and then closes the strip.
     */
    private void initStickersList() {
        setStickerList();

        gridStickers = findViewById(R.id.grid_Sticker);
        stickerAdapter = new FrameAdapter(this, stickerList, false);
        gridStickers.setAdapter(stickerAdapter);
        gridStickers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                int selectedStickerId = stickerList.get(position).getFrmId();
                // The sticker is decoded from its resource with a 120 by 120 pixel target.
                Bitmap bp = Utils.decodeSampledBitmapFromResource(getResources(), selectedStickerId, 120, 120);
                try {
                    setBitmapToView(bp);
                    toggleView(gridStickers);
                } catch (IOException e) {
                    Toast.makeText(ImageEditingActivity.this, "Problem in adding sticker.", Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Inflates a sticker view holding the image and its cancel button, without a parent, then adds
     * it to mainFrm so that it is drawn over the frame and included in renders.
     */
    private void setBitmapToView(Bitmap bp) throws IOException {
        final View view = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.sticker_image, null,false);
        final ImageView ivSticker = view.findViewById(R.id.sticker_iv);
        final ImageView cancel = view.findViewById(R.id.cancel_btn);


        ivSticker.setImageBitmap(bp);
        // The touch listener goes on the whole inflated view, so image and cancel button move
        // together. The listener is handed that sticker's cancel button.
        view.setOnTouchListener(new MultiTouchListener(cancel));

        mainFrm.addView(view);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing both the view and its button keeps cancels in step with the stickers
                // actually on screen.
                mainFrm.removeView(view);
                cancels.remove(cancel);
            }
        });
        cancels.add(cancel);
    }

    private Drawable copy(Drawable drawable) {

        Bitmap bitmap = null;
        Drawable source = drawable;
        if (drawable instanceof TransitionDrawable) {
            source = ((TransitionDrawable) drawable).getDrawable(1);
        }
        if (source instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) source).getBitmap();
        }
        if (bitmap != null) {
            return new BitmapDrawable(getResources(), bitmap.copy(bitmap.getConfig(), bitmap.isMutable()));
        }
        return null;
    }

    /**
     * Loads a gallery image at full size from the content Uri. Unlike the camera path, it applies
     * no sampling.
     */
    private void setImageView(Uri data) throws IOException {
        InputStream inputStream = this.getContentResolver().openInputStream(data);
        Drawable drawable = Drawable.createFromStream(inputStream, data.toString());
        inputStream.close();
        ivImg.setImageDrawable(drawable);
        // Every gallery load attaches a new touch listener to the photo view.
        ivImg.setOnTouchListener(new MultiTouchListener(null));
    }

    private void setImageBitmap(Bitmap bitmap) {
        ivImg.setImageBitmap(bitmap);
    }

    /**
     * Any result other than RESULT_OK, including the user backing out, shows the generic error
     * toast whatever the request code. A null result intent throws inside the try and is reported
     * by the error toast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == GALLERY_REQUEST_CODE) {
                try {
                    setImageView(data.getData());
                } catch (Exception e) {
                    Toast.makeText(this, "Error in getting image: " + e, Toast.LENGTH_LONG).show();
                }
            } else if (requestCode == CAMERA_REQUEST_CODE) {
                try {
                    grabImage(ivImg);
                } catch (Exception e) {
                    Toast.makeText(this, "Error in capturing image: " + e, Toast.LENGTH_LONG).show();
                }
            }
        } else {
            Toast.makeText(this, "Error in completing action. Try again.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Renders mainFrm with the photo, frame and visible stickers into a bitmap, then writes it
     * with saveImage. It returns the folder path, or null when writing failed.
     */
    private String download() {
        Bitmap bitmap = getBitmapFromView(mainFrm);
        bitmap = bitmap.copy(bitmap.getConfig(), bitmap.isMutable());
        return saveImage(bitmap);

    }

    /**
     * Renders the same composite as a save, inserts it into the MediaStore to obtain a content Uri
     * other apps can open, and offers it through a send chooser. Any failure along the way ends in
     * a toast showing the exception.
     */
    private void share() {
        try {
            Bitmap bitmap = getBitmapFromView(mainFrm);
            bitmap = bitmap.copy(bitmap.getConfig(), bitmap.isMutable());
            // Each share adds a new entry to the device's image collection.
            Uri imageUri = getImageUri(this, bitmap);
            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_STREAM, imageUri);
            share.setType("image/jpg");
            // Grants the receiving app read access to the shared Uri.
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(share);
        } catch (Exception e) {
            Toast.makeText(this, "" + e, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * MediaStore.Images.Media.insertImage stores the bitmap under the title Title and returns the
     * new entry's Uri as a string, or null when the insert fails.
     */
    public Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        return Uri.parse(path);
    }

    /*Saving final image to phone*/
    private String saveImage(Bitmap myBitmap) {

        // The destination is a folder named by the dst_folder string resource directly under the
        // external storage root. mkdirs is harmless when the folder already exists.
        String dstPath = getString(R.string.dst_folder);
        File storage = Environment.getExternalStorageDirectory();
        File myDir = new File(storage.getAbsolutePath(), dstPath);

        myDir.mkdirs();


        // The name is the local time: eight date digits, an underscore and six time digits,
        // followed by .jpeg.
        String date = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

        String finalFileName = date + ".jpeg";
        File file = new File(myDir, finalFileName);

        // This path names the folder, not the saved file. The download toast shows it.
        String finalDestPath = "file://" + storage.getAbsolutePath() + "/" + dstPath;

        try {
            FileOutputStream out = new FileOutputStream(file);
            // JPEG at quality 100 has no alpha channel, which is why getBitmapFromView fills the
            // canvas with a background first.
            myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

            out.flush();
            out.close();


            // Asks the media scanner to index the new file so that gallery apps list it.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));

        } catch (Exception e) {
            // A failed write returns null, so that no download is reported.
            e.printStackTrace();
            return null;
        }
        return finalDestPath;
    }

    private Bitmap getMainBitmap() {
        mainFrm.setDrawingCacheEnabled(true);
        mainFrm.buildDrawingCache();
        return mainFrm.getDrawingCache();
    }

    /**
     * The view must already be laid out with a nonzero width and height, because
     * Bitmap.createBitmap rejects a zero dimension. The bitmap has exactly the view's pixel size,
     * not the photo's.
     */
    private Bitmap getBitmapFromView(View view) {
        //Define a bitmap with the same size as the view
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        //Bind a canvas to it
        Canvas canvas = new Canvas(returnedBitmap);
        //Get the view's background
        Drawable bgDrawable = view.getBackground();
        // Without a background the canvas stays transparent, so it is filled with white to keep
        // empty areas white in the saved JPEG.
        if (bgDrawable != null)
            //has background drawable, then draw it on the canvas
            bgDrawable.draw(canvas);
        else
            //does not have background drawable, then draw white background on the canvas
            canvas.drawColor(Color.WHITE);
        // draw the view on the canvas
        view.draw(canvas);
        //return the bitmap
        return returnedBitmap;
    }

    private Bitmap getMainFrameBitmap() {
        mainFrm.setDrawingCacheEnabled(true);
        Bitmap bitmap = Bitmap.createBitmap(mainFrm.getDrawingCache());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            bitmap.setConfig(Bitmap.Config.ARGB_8888);
        }
        mainFrm.setDrawingCacheEnabled(false);


        // crop bitmap to image borders
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        int leftmost = width,
                rightmost = width,
                topmost = height,
                bottommost = height;
        for (int i = 0; i < width; ++i) {
            for (int j = 0; j < height; ++j) {
                if (bitmap.getPixel(i, j) != Color.TRANSPARENT) {
                    if (i < leftmost) leftmost = i;
                    if (width - i < rightmost) rightmost = width - i;
                    if (j < topmost) topmost = j;
                    if (height - j < bottommost) bottommost = height - j;
                }
            }
        }
        return Bitmap.createBitmap(bitmap, leftmost, topmost, width - leftmost - rightmost, height - topmost - bottommost);

    }

    /**
     * Shows the progress bar, posts a progress value of 10 from the worker thread, then hides the
     * bar and calls share in onPostExecute. The rendering, the MediaStore insert and the send
     * intent all run on the main thread.
     */
    public class ShareTask extends AsyncTask<Void, Integer, String> {
        String path;

        @Override

        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            publishProgress(10);

            return path;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Runs on the main thread with the value passed to publishProgress.
            progressBar.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressBar.setProgress(100);
            progressBar.setVisibility(View.INVISIBLE);
            share();
        }
    }

    /**
     * Saves the composite. onPreExecute shows the progress bar, doInBackground renders and writes
     * through download, and onPostExecute reports the outcome in a toast. The path field and the
     * result argument hold the same value.
     */
    public class DownloadTask extends AsyncTask<Void, Integer, String> {
        String path;

        @Override

        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            publishProgress(10);
            // The frame is rendered and written to storage here, on the worker thread. The
            // returned folder path, or null when the write failed, is shown in onPostExecute.
            path = download();
            return path;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            progressBar.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressBar.setProgress(100);
            // A null path means saveImage caught an exception, so the failure text is shown
            // instead of a location.
            Toast.makeText(ImageEditingActivity.this, path != null ? "Image Downloaded at : " + path
                    : "Failed to save image", Toast.LENGTH_LONG).show();
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Resumes the action behind each request code once the user answers. An empty grantResults
     * array, as when the request is interrupted, does nothing. A denial shows an indefinite
     * snackbar whose ENABLE button asks again with the same code, so the answer lands back here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_MULTIPLE_REQUEST:
                if (grantResults.length > 0) {
                    // grantResults follows the order of the requested permissions: storage first,
                    // camera second. Both must be granted before the camera opens.
                    boolean cameraPermission = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    boolean storagePermission = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    if (cameraPermission && storagePermission) {
                        // With permission in hand, a loaded ad is shown half the time and its
                        // onAdClosed opens the camera. Otherwise the camera opens at once.
                        if (cameraInterstitialAd.isLoaded() && random.nextBoolean()) {
                            cameraInterstitialAd.show();
                        } else {
                            openCamera();
                        }
                    } else {
                        Snackbar.make(mainView,
                                "Please Grant Permissions work properly",
                                Snackbar.LENGTH_INDEFINITE)
                                .setAction("ENABLE",
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                ActivityCompat.requestPermissions(ImageEditingActivity.this,
                                                        new String[]{android.Manifest.permission
                                                                .WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                                                        PERMISSIONS_MULTIPLE_REQUEST);
                                            }
                                        }).show();
                    }
                }
                break;
            case REQUEST_STORAGE_DOWNLOAD:
                if (grantResults.length > 0) {
                    boolean storagePermission = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    if (storagePermission) {
                        // The download task either starts here or waits until the save ad is
                        // closed.
                        if (saveInterstitialAd.isLoaded() && random.nextBoolean()) {
                            saveInterstitialAd.show();
                        } else {
                            new DownloadTask().execute();
                        }
                    } else {
                        Snackbar.make(mainView,
                                "Please Grant Permissions work properly",
                                Snackbar.LENGTH_INDEFINITE)
                                .setAction("ENABLE",
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                ActivityCompat.requestPermissions(ImageEditingActivity.this,
                                                        new String[]{android.Manifest.permission
                                                                .WRITE_EXTERNAL_STORAGE},
                                                        REQUEST_STORAGE_DOWNLOAD);
                                            }
                                        }).show();
                    }
                }
                break;
            case REQUEST_STORAGE_SHARE:
                if (grantResults.length > 0) {
                    boolean storagePermission = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    if (storagePermission) {
                        // Sharing starts either immediately or from the share ad's onAdClosed.
                        if (shareInterstitialAd.isLoaded() && random.nextBoolean()) {
                            shareInterstitialAd.show();
                        } else {
                            new ShareTask().execute();
                        }
                    } else {
                        Snackbar.make(mainView,
                                "Please Grant Permissions work properly",
                                Snackbar.LENGTH_INDEFINITE)
                                .setAction("ENABLE",
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                ActivityCompat.requestPermissions(ImageEditingActivity.this,
                                                        new String[]{android.Manifest.permission
                                                                .WRITE_EXTERNAL_STORAGE},
                                                        REQUEST_STORAGE_SHARE);
                                            }
                                        }).show();
                    }
                }
                break;
            case PERMISSIONS_GALLERY_REQUEST:
                if (grantResults.length > 0) {
                    boolean storagePermission = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    if (storagePermission) {
                        // The picker opens either now or after the gallery ad is dismissed.
                        if (galleryInterstitialAd.isLoaded() && random.nextBoolean()) {
                            galleryInterstitialAd.show();
                        } else {
                            openGallery();
                        }
                    } else {
                        Snackbar.make(mainView,
                                "Please Grant Permissions work properly",
                                Snackbar.LENGTH_INDEFINITE)
                                .setAction("ENABLE",
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                ActivityCompat.requestPermissions(ImageEditingActivity.this,
                                                        new String[]{android.Manifest.permission
                                                                .WRITE_EXTERNAL_STORAGE},
                                                        PERMISSIONS_GALLERY_REQUEST);
                                            }
                                        }).show();
                    }
                }
                break;
        }
    }

    /**
     * Runs the action for requestCode at once if its permissions are already granted. Otherwise it
     * requests them, showing a snackbar first when the platform says an explanation is due. Only
     * the four codes below are handled, and any other value does nothing.
     */
    private void checkPermission(int requestCode) {
        if (requestCode == PERMISSIONS_MULTIPLE_REQUEST) {
            // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum is 0 only when both
            // are granted. With storage granted and the camera denied, for example, 0 + -1 = -1,
            // which triggers the request.
            if ((ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) +
                    ContextCompat.checkSelfPermission(this,
                            Manifest.permission.CAMERA)
            ) != PackageManager.PERMISSION_GRANTED) {

                // shouldShowRequestPermissionRationale is true after an earlier denial without
                // don't ask again. In that case the snackbar explains first and the request waits
                // for the ENABLE tap.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                    Snackbar.make(mainView,
                            "Please Grant Permissions to click photo",
                            Snackbar.LENGTH_INDEFINITE)
                            .setAction("ENABLE",
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            ActivityCompat.requestPermissions(ImageEditingActivity.this,
                                                    new String[]{android.Manifest.permission
                                                            .WRITE_EXTERNAL_STORAGE,
                                                            Manifest.permission.CAMERA},
                                                    requestCode);
                                        }
                                    }).show();
                } else {
                    // The requested order, storage then camera, is the order
                    // onRequestPermissionsResult relies on when it reads grantResults.
                    ActivityCompat.requestPermissions(this,
                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.CAMERA},
                            requestCode);
                }

            } else {
                // Permissions are already held, so the camera opens now or after an ad, with no
                // permission dialog.
                if (cameraInterstitialAd.isLoaded() && random.nextBoolean()) {
                    cameraInterstitialAd.show();
                } else {
                    openCamera();
                }
            }
        } else if (requestCode == PERMISSIONS_GALLERY_REQUEST) {
            // Gallery access depends on write-storage permission alone, which also grants read
            // access on the platform versions this code targets.
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {


                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Snackbar.make(mainView,
                            "Please Grant Permissions to click photo",
                            Snackbar.LENGTH_INDEFINITE)
                            .setAction("ENABLE",
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            ActivityCompat.requestPermissions(ImageEditingActivity.this,
                                                    new String[]{android.Manifest.permission
                                                            .WRITE_EXTERNAL_STORAGE},
                                                    requestCode);
                                        }
                                    }).show();
                } else {
                    ActivityCompat.requestPermissions(this,
                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            requestCode);
                }
            } else {
                // The gallery opens now or after its ad, the same way as the camera branch.
                if (galleryInterstitialAd.isLoaded() && random.nextBoolean()) {
                    galleryInterstitialAd.show();
                } else {
                    openGallery();
                }
            }

        } else if (requestCode == REQUEST_STORAGE_DOWNLOAD) {
            // Saving needs only write-storage permission before DownloadTask can write under the
            // external storage root.
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {


                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Snackbar.make(mainView,
                            "Please Grant Permissions to click photo",
                            Snackbar.LENGTH_INDEFINITE)
                            .setAction("ENABLE",
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            ActivityCompat.requestPermissions(ImageEditingActivity.this,
                                                    new String[]{android.Manifest.permission
                                                            .WRITE_EXTERNAL_STORAGE},
                                                    requestCode);
                                        }
                                    }).show();
                } else {
                    ActivityCompat.requestPermissions(this,
                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            requestCode);
                }
            } else {
                // The save starts now or after the save ad is closed.
                if (saveInterstitialAd.isLoaded() && random.nextBoolean()) {
                    saveInterstitialAd.show();
                } else {
                    new DownloadTask().execute();
                }
            }

        } else if (REQUEST_STORAGE_SHARE == requestCode) {
            // Sharing also checks write-storage permission, since it inserts the image into the
            // MediaStore before sending it.
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {


                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Snackbar.make(mainView,
                            "Please Grant Permissions to click photo",
                            Snackbar.LENGTH_INDEFINITE)
                            .setAction("ENABLE",
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            ActivityCompat.requestPermissions(ImageEditingActivity.this,
                                                    new String[]{android.Manifest.permission
                                                            .WRITE_EXTERNAL_STORAGE},
                                                    requestCode);
                                        }
                                    }).show();
                } else {
                    ActivityCompat.requestPermissions(this,
                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            requestCode);
                }
            } else {
                // The share task starts now or from the share ad's onAdClosed.
                if (shareInterstitialAd.isLoaded() && random.nextBoolean()) {
                    shareInterstitialAd.show();
                } else {
                    new ShareTask().execute();
                }
            }

        }
    }


}
