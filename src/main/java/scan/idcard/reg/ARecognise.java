package scan.idcard.reg;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The wait screen while Common recognises a picture. It takes Common's result message to close
 * itself, and lets the waiting recognition run once it shows (gets the window focus); closing it
 * before the result (its close button, or back) cancels the run.
 */
public class ARecognise extends Activity implements View.OnClickListener {
	private boolean started = false;
	private boolean recognized = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		layout.addView(new ProgressBar(this));
		TextView text = new TextView(this);
		text.setText("正在识别，请稍候...");
		layout.addView(text);
		Button close = new Button(this);
		close.setText(Global.closeText);
		close.setTextSize(Global.closeTextSize);
		close.setTextColor(Global.closeTextColor);
		close.setVisibility(Global.closeEnabled ? View.VISIBLE : View.GONE);
		close.setOnClickListener(this);
		layout.addView(close);
		setContentView(layout);

		Common.resultHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					recognized = true;
					finish();
				}
			}
		};
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			startRecognition();
		}
	}

	// 等待画面显示出来之后才放行识别
	private void startRecognition() {
		if (!started) {
			started = true;
			Common.ocrSemaphore.release();
		}
	}

	@Override
	public void onClick(View view) {
		finish();
	}

	@Override
	public void finish() {
		// 识别完成前关闭即取消：Common 丢弃结果
		if (!recognized) {
			Common.recognizeState = 1;
			startRecognition();
		}
		super.finish();
	}
}
