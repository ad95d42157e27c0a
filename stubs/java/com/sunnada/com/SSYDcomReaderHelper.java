package com.sunnada.com;

import android.app.Activity;
import android.os.Handler;

import standin.RawCard;

/**
 * Replacement (stubs/) for the reader SDK's helper of the M71 terminal's own ID card reader (the
 * SDK can't be had). The terminal's driver opens the reader before readCard; the card on it is
 * READER_CARD. Posts 3 with the card (period YYYYMMDD-YYYYMMDD), or -2 with its text when there
 * is no card. It connects to no server: setTheServer is taken and ignored.
 */
public class SSYDcomReaderHelper {
	private final Handler handler;

	public SSYDcomReaderHelper(Handler handler, Activity activity) {
		this.handler = handler;
	}

	public void setTheServer(String server, int port, String server2, int port2) {
		// no server: this replacement decodes the card itself
	}

	public void readCard() {
		RawCard card = RawCard.onReader();
		if (card == null) {
			handler.obtainMessage(-2, "搜寻身份证失败").sendToTarget();
		} else {
			handler.obtainMessage(3, card.toIdentityCardZ()).sendToTarget();
		}
	}
}
