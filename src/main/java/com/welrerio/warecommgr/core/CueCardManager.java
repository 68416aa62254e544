/*
 * Keeps one process-wide instance that binds to the cue card service and forwards cards or text to
 * it. bind() has to run first, and the connection callback fills in mCueCardService later. Until
 * that happens the display methods do nothing, and displayCueCard reports false.
 */
package com.welrerio.warecommgr.core;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.RemoteException;

import com.welrerio.warecommgr.log.WearableLog;
import app.card.Card;
import cuecard.lib.shared.service.aidl.ICueCardService;

/**
 * CueCardManager -Controls the display of the Cuecard
 * 
 */
public class CueCardManager {

	static Context mContext;
	static CueCardManager _instance = null;
	static ServiceConnection mConnection;
	protected ICueCardService mCueCardService = null;

	private CueCardManager(Context iContext) {

		mContext = iContext;
	}

	/**
	 * Only the first call's context is kept; later calls return the same instance and ignore their
	 * argument.
	 */
	public static CueCardManager getInstance(Context iContext) {
		if (_instance == null) {

			_instance = new CueCardManager(iContext);
		}
		return _instance;
	}

	public void bind() {
		mConnection = new CueCardConnection(this);
		if (mCueCardService == null) {

			// bind to remote cuecard service
			Intent intent = new Intent();
			intent.setAction("com.welrerio.wearable.watchhome.CueCardService");
			intent.setClassName(mContext.getPackageName(),
					"com.welrerio.wearable.watchhome.timeline.CueCardService");
			// bindService is called inside the log message, so this line performs the bind itself
			// and cannot be removed along with the logging.
			WearableLog.debug("CueCardManager",
					"Binding to Cuecard Service.is Binded: "
							+ mContext.bindService(intent, mConnection,
									Context.BIND_AUTO_CREATE));
		}
	}

	/**
	 * Returns false when the service is not bound yet or when the remote call throws
	 * RemoteException.
	 */
	public boolean displayCueCard(Card iCard) {

		boolean success = false;
		if (mCueCardService != null) {
			try {
				success = mCueCardService.showCueCard(iCard);
			} catch (RemoteException e) {
				WearableLog.debug("CueCardManager",
						"Error while Displaying the Cuecard");
				e.printStackTrace();
			}
		}
		return success;
	}

	public void displayText(String iText) {
		
		if (mCueCardService != null) {

			try {
				mCueCardService.showText(iText);
			} catch (RemoteException e) {
				WearableLog.debug("CueCardManager",
						"Error while Displaying the Cuecard");
				e.printStackTrace();
			}
		}
	}

}
