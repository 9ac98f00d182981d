/*
 * Camera preview view that opens the device camera when its surface appears, sizes picture and
 * preview to suit the view, and releases the camera when the surface goes away. Size setup runs
 * once per opened camera, guarded by previewStarted, which surfaceDestroyed clears. A capture is a
 * chain: takePicture stores the callback and starts autofocus, a successful focus posts this view
 * as a Runnable 400 ms later, and run takes the picture into the stored callback.
 */
package com.valbelix.xueba.ui.qa;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.Collections;
import java.util.List;

public class XuebaSurfaceView extends SurfaceView implements AutoFocusCallback,
        Callback, Runnable {

    private SurfaceHolder holder;
    private Camera camera;
    /**
     * Callback for the next capture; null means takePicture was asked only to focus.
     */
    private PictureCallback pictureCallback;

    private CameraCallback cameraCallback;
    private Paint paint;

    /**
     * Switches between torch and off; lightOn changes only after the camera accepts the
     * parameters, and any failure, including no camera being open, is swallowed and leaves it
     * unchanged.
     */
    public void setLight(boolean on) {
        try {
            Parameters params = camera.getParameters();
            if (on) {
                params.setFlashMode(Parameters.FLASH_MODE_TORCH);
            } else {
                params.setFlashMode(Parameters.FLASH_MODE_OFF);
            }
            camera.setParameters(params);
            lightOn = on;
        } catch (Exception e) {
        }
    }

    private boolean lightOn = false;

    public boolean isLightOn() {
        return lightOn;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            break;
        case MotionEvent.ACTION_UP:
            break;
        }
        return super.onTouchEvent(event);
    }

    public XuebaSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public XuebaSurfaceView(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        holder = getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        paint = new Paint();
        paint.setColor(Color.YELLOW);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d("XuebaSurfaceView", "surfaceCreated() is called");
        try {
            // Opens the default camera; any failure here is reported through cameraCallback, which
            // TakePictureActivity turns into a toast and a finish.
            camera = Camera.open();
            camera.setPreviewDisplay(holder);
            setLight(false);
        } catch (Exception e) {
            e.printStackTrace();
            // camera打开失败
            if (cameraCallback != null) {
                cameraCallback.onCameraError();
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {
        Log.d("XuebaSurfaceView", "surfaceChanged() is called");
        if (this.holder.getSurface() == null) {
            return;
        }
        // Sizes are chosen only once per opened camera; later surface changes keep the running
        // preview.
        if (previewStarted) {
            return;
        }

        try {
            camera.stopPreview();
        } catch (Exception e) {
        }

        try {
            Parameters parameters = camera.getParameters();
            if (parameters != null) {
                // 拍照照片尺寸
                List<Size> supportedPictureSizes = parameters
                        .getSupportedPictureSizes();
                Collections.sort(supportedPictureSizes,
                        new PreviewSizeComparator(this));
                Size pictureSize = pickPictureSize(supportedPictureSizes);
                if (pictureSize != null) {
                    parameters.setPictureSize(pictureSize.width,
                            pictureSize.height);
                }

                List<Size> supportedPreviewSizes = parameters
                        .getSupportedPreviewSizes();
                Collections.sort(supportedPreviewSizes,
                        new PictureSizeComparator(this));
                // The preview size follows the chosen picture's width-to-height ratio.
                Size size = pickPreviewSize(supportedPreviewSizes, pictureSize);
                if (size != null) {
                    parameters.setPreviewSize(size.width, size.height);
                    ViewGroup parent = ((ViewGroup) getParent());
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
                    if (params != null && parent != null) {
                        // Scales the view to fit inside its parent without distortion: parent
                        // 1080x1920 and preview 1440x1080 give factors 1920/1080 = 1.78 and
                        // 1080/1440 = 0.75, so 0.75 wins and the view becomes 1080 wide by 810
                        // high.
                        float factor = Math.min((float) parent.getHeight()
                                / (size.height), (float) parent.getWidth()
                                / (size.width));
                        params.height = (int) (factor * size.height);
                        params.width = (int) (factor * size.width);
                        setLayoutParams(params);
                    }
                }
                camera.setParameters(parameters);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            camera.setPreviewDisplay(this.holder);
            camera.startPreview();
        } catch (Exception e) {
        }
        // Set even if starting the preview failed, so takePicture is allowed from here on.
        previewStarted = true;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d("XuebaSurfaceView", "surfaceDestroyed() is called");
        if (camera != null) {
            // Releasing on surface loss frees the camera; previewStarted then resets, so the next
            // surface change re-runs the size setup.
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
        previewStarted = false;
    }

    /**
     * Chooses a picture size bigger than the view in pixels, preferring a ratio within 0.1 of 1.3;
     * e.g. a 1080x1440 view needs more than 1,555,200 pixels, and 2048x1536 (ratio 1.33)
     * qualifies. Otherwise it takes the first larger size, then the first size, or null for an
     * empty list.
     */
    public Size pickPictureSize(List<Size> sizeList) {
        int w = getWidth();
        int h = getHeight();
        Log.e("TAG", "view=" + w + "x" + h);
        int expectedPixels = w * h;
        for (Size size : sizeList) {
            if (size.height * size.width > expectedPixels
                    && Math.abs((float) size.width / size.height - 1.3) < 0.1) {
                return size;
            }
        }
        for (Size size : sizeList) {
            if (size.height * size.width > expectedPixels) {
                return size;
            }
        }
        return sizeList.iterator().hasNext() ? sizeList.iterator().next()
                : null;
    }

    /**
     * Returns the first preview size whose ratio is within 0.1 of the picture's, e.g. 1440x1080
     * (1.33) for a 2048x1536 picture, skipping 1280x720 (1.78); falls back to the first size, or
     * null when empty; pictureSize must be non-null.
     */
    public Size pickPreviewSize(List<Size> sizeList, Size pictureSize) {
        float pictureRate = (float) pictureSize.width / pictureSize.height;
        for (Size size : sizeList) {
            if (Math.abs((float) size.width / size.height - pictureRate) < 0.1) {
                return size;
            }
        }
        return sizeList.iterator().hasNext() ? sizeList.iterator().next()
                : null;
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        Log.d("XuebaSurfaceView", "onAutoFocus:" + success);
        // A failed focus, or a focus-only request with no callback, stops the chain here.
        if (!success || pictureCallback == null) {
            return;
        }
        // The capture runs in run after a 400 ms delay on the view's message queue.
        postDelayed(this, 400);
    }

    @Override
    public void run() {
        // The camera may have been released during the delay, so a missing camera skips the
        // capture.
        if (camera != null) {
            try {
                camera.takePicture(null, null, pictureCallback);
            } catch (Exception e) {
            }
        }
    }

    public void takePicture(PictureCallback callback) {
        if (camera == null || !previewStarted) {
            return;
        }
        pictureCallback = callback;

        try {
            camera.autoFocus(this);
        } catch (Exception e) {
        }
    }

    private boolean previewStarted = false;

    public void setCameraCallback(CameraCallback callback) {
        this.cameraCallback = callback;
    }

    /**
     * 调用相机时各种结果的回调
     */
    public interface CameraCallback {
        /**
         * 调用摄像头错误
         */
        public void onCameraError();
    }
}
