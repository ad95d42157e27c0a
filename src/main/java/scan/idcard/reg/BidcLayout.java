package scan.idcard.reg;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Layout of the capture screen: the camera preview with the red frame the card goes in, the tip
 * above it, the shutter drawn from Global's button images, retake and ok once a picture is
 * taken, and exit.
 */
public class BidcLayout extends FrameLayout {
	// 照片已拍好并保存
	static boolean pictureTaken = false;

	// 身份证的宽高比 85.6mm x 54mm
	private static final float CARD_RATIO = 85.6f / 54f;

	protected CameraView cameraView;
	protected TextView tipView;
	protected ImageButton shutterButton;
	protected Button retakeButton;
	protected Button okButton;
	protected Button exitButton;
	private final Paint framePaint = new Paint();

	public BidcLayout(Context context, Handler handler, View.OnClickListener listener) {
		super(context);
		setBackgroundColor(Color.BLACK);
		framePaint.setColor(Color.RED);
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setStrokeWidth(3);

		cameraView = new CameraView(context, handler);
		addView(cameraView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		tipView = new TextView(context);
		tipView.setText(Global.tipText);
		tipView.setTextSize(Global.tipTextSize);
		tipView.setTextColor(Global.tipColor);
		addView(tipView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.TOP | Gravity.CENTER_HORIZONTAL));

		shutterButton = new ImageButton(context);
		StateListDrawable background = new StateListDrawable();
		background.addState(new int[] { android.R.attr.state_pressed }, image(Global.pressedBackground));
		background.addState(new int[0], image(Global.defaultBackground));
		shutterButton.setBackground(background);
		shutterButton.setImageDrawable(image(Global.cameraImage));
		shutterButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		shutterButton.setOnClickListener(listener);

		LinearLayout buttons = new LinearLayout(context);
		buttons.setOrientation(LinearLayout.VERTICAL);
		buttons.setGravity(Gravity.CENTER);
		buttons.addView(shutterButton, new LinearLayout.LayoutParams(Global.buttonSize, Global.buttonSize));
		retakeButton = button(Global.retakeText, Global.retakeTextSize, Global.retakeTextColor, listener);
		buttons.addView(retakeButton);
		okButton = button(Global.takeOkText, Global.takeOkTextSize, Global.takeOkTextColor, listener);
		buttons.addView(okButton);
		addView(buttons, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.RIGHT));

		exitButton = button(Global.exitText, Global.exitTextSize, Global.exitTextColor, listener);
		addView(exitButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM | Gravity.LEFT));

		showButtons(false, false);
	}

	private BitmapDrawable image(String name) {
		return new BitmapDrawable(getResources(), ImageEngine.decode(Global.fontDir + name));
	}

	private Button button(String text, int size, int color, View.OnClickListener listener) {
		Button button = new Button(getContext());
		button.setText(text);
		button.setTextSize(size);
		button.setTextColor(color);
		button.setOnClickListener(listener);
		return button;
	}

	/**
	 * Before a picture the shutter shows; after it retake, and ok only for a usable picture.
	 */
	protected void showButtons(boolean taken, boolean usable) {
		shutterButton.setVisibility(taken ? GONE : VISIBLE);
		shutterButton.setEnabled(true);
		retakeButton.setVisibility(taken ? VISIBLE : GONE);
		okButton.setVisibility(taken && usable ? VISIBLE : GONE);
	}

	/**
	 * CameraView lets the camera go after each shot or failure: it is opened again on the same
	 * surface and the preview restarts.
	 */
	protected void restartPreview() {
		cameraView.surfaceCreated(cameraView.getHolder());
		cameraView.surfaceChanged(cameraView.getHolder(), 0, cameraView.getWidth(), cameraView.getHeight());
	}

	/**
	 * The red frame is drawn over the preview, under the tip and buttons.
	 */
	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		boolean more = super.drawChild(canvas, child, drawingTime);
		if (child == cameraView) {
			// 红框：在按钮左边的区域居中，按身份证比例，高至多七成、宽至多八成
			float area = getWidth() - Global.buttonSize;
			float width = Math.min(getHeight() * 0.7f * CARD_RATIO, area * 0.8f);
			float height = width / CARD_RATIO;
			float left = (area - width) / 2, top = (getHeight() - height) / 2;
			canvas.drawRect(left, top, left + width, top + height, framePaint);
		}
		return more;
	}
}
