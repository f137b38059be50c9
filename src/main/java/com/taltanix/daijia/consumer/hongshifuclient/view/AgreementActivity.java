package com.taltanix.daijia.consumer.hongshifuclient.view;

import android.app.Activity;

/**
 * A screen of the rest of the app that a notification opens; its content is not part of this code.
 */
public class AgreementActivity extends Activity {
}
