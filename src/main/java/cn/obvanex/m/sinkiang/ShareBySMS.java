/*
 * Shows a share screen whose message text is sent as SMS to each contact in a list passed in the
 * starting intent. onCreate reads that list, fills the labels and registers two receivers. The
 * send button hands the list and the displayed message to sendSMSByGroup, which splits the text
 * into parts and sends them to every contact whose number passes the format check. Sent-status and
 * delivery broadcasts come back to the two inner receivers, which log or toast the outcome, and
 * onDestroy unregisters both.
 */
package cn.obvanex.m.sinkiang;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import cn.obvanex.m.sinkiang.util.RegularUtil;

import java.util.ArrayList;

public class ShareBySMS extends ComWebActivity {
  private WebView webView;

  /**
   * Contacts to message; stays null unless the intent carries GlobalConst.SELECT_LIST, and is
   * emptied after each group send, so a second tap on send reports that no friend is chosen.
   */
  private ArrayList<ContactEntity> selectList;
  private TextView tvBack;
  private TextView tvTitle;
  private TextView tvSave;
  private TextView tvSelect;
  private TextView tvShareMessage;
  private TextView tvSend;

  private myReceiver receiver = new myReceiver();
  private myDeliveryIntentRevceiver deliveryReceiver = new myDeliveryIntentRevceiver();

  /**
   * Action strings shared by the PendingIntents built in sendSMSByGroup and the IntentFilters in
   * onCreate; both sides must use the same value for the receivers to hear the results.
   */
  private static String SENT_SMS_ACTION = "SENT_SMS_ACTION";
  private static String DELIVERYINTENT_SMS_ACTION = "DELIVERYINTENT_SMS_ACTION";

  private boolean isSendComplete = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.share);

    // An off-screen WebView is created and configured by the parent class; it is not attached to
    // the content view by this class.
    webView = new WebView(this);
    configWebview(webView, null);

    Intent intent = getIntent();

    if (intent.getExtras() != null) {
      if (intent.hasExtra(GlobalConst.SELECT_LIST)) {
        selectList = intent.getParcelableArrayListExtra(GlobalConst.SELECT_LIST);
      }
    }

    tvBack = (TextView) findViewById(R.id.share_back);
    tvTitle = (TextView) findViewById(R.id.share_title);
    tvSave = (TextView) findViewById(R.id.share_save);
    tvSelect = (TextView) findViewById(R.id.share_select);
    tvShareMessage = (TextView) findViewById(R.id.share_message);
    tvSend = (TextView) findViewById(R.id.share_send);

    tvSave.setVisibility(View.INVISIBLE);

    tvTitle.setText(getString(R.string.share));
    tvSelect.setText(getString(R.string.select_friend));
    tvShareMessage.setText(getString(R.string.share_message));
    tvSend.setText(getString(R.string.send_sms));

    setListener();

    // Registered here and unregistered in onDestroy; the two calls must stay paired, since
    // unregistering a receiver that was never registered throws.
    registerReceiver(receiver, new IntentFilter(SENT_SMS_ACTION));

    registerReceiver(deliveryReceiver, new IntentFilter(DELIVERYINTENT_SMS_ACTION));

  }

  public void setListener() {
    tvBack.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        finish();
      }
    });

    tvSend.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        if (selectList == null || selectList.size() == 0) {
          Toast.makeText(getApplicationContext(), "您还没选择要发送的好友", Toast.LENGTH_SHORT)
              .show();
        } else {
          String smsMessage = tvShareMessage.getText().toString();

          sendSMSByGroup(selectList, smsMessage);
        }

      }
    });

    tvSelect.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        Intent intent = new Intent(ShareBySMS.this, SelectFriend.class);
        startActivity(intent);
        // Finishing here means the chosen contacts can reach this screen only through the intent
        // of a newly started instance, because selectList is read from the intent alone.
        finish();
      }
    });
  }

  @Override
  protected void onDestroy() {
    unregisterReceiver( receiver );
    unregisterReceiver(deliveryReceiver);
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back finishes the activity, and the event is still passed to the superclass afterwards.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      finish();
    }

    return super.onKeyDown(keyCode, event);
  }

  public void sendSMSByGroup(ArrayList<ContactEntity> selectList, String message) {

    SmsManager smsManager = SmsManager.getDefault();

    // divideMessage splits text longer than one SMS into parts; the same part list is reused for
    // every recipient.
    ArrayList<String> divideMessage = smsManager.divideMessage(message);

    Intent sentIntent = new Intent(SENT_SMS_ACTION);
    Intent deliveryintent = new Intent(DELIVERYINTENT_SMS_ACTION);

    // Request code 0 and flags 0 for both; each list below holds one PendingIntent, and the same
    // lists go to every recipient, so all results arrive at the same two receivers whichever
    // contact or part they concern.
    PendingIntent sentPI = PendingIntent.getBroadcast(getApplicationContext(), 0,
        sentIntent, 0);
    PendingIntent deliveryPI = PendingIntent.getBroadcast(getApplicationContext(), 0,
        deliveryintent, 0);

    ArrayList<PendingIntent> arrayListPendingSentIntent = new ArrayList<PendingIntent>();
    arrayListPendingSentIntent.add(sentPI);
    ArrayList<PendingIntent> arrayListPendingDeliveryIntent = new ArrayList<PendingIntent>();
    arrayListPendingDeliveryIntent.add(deliveryPI);

    if (!(selectList == null || selectList.size() == 0)) {

      for (int i = 0; i < selectList.size(); i++) {
        String phone = selectList.get(i).getPhoneNumber();
        String contactName = selectList.get(i).getContactName();
        // Contacts with an empty number or one failing RegularUtil.isPhoneNumber are skipped with
        // a toast naming them, and the loop continues with the rest.
        if (TextUtils.isEmpty(phone) || !RegularUtil.isPhoneNumber(phone)) {
          Toast.makeText(
              this,
              contactName + "的" + getString(R.string.phone_number_is_error),
              Toast.LENGTH_SHORT).show();
        } else {
          // A failing send is only printed, so the toast below still reports the messages as sent.
          try {
            smsManager.sendMultipartTextMessage(phone, null, divideMessage,
                arrayListPendingSentIntent, arrayListPendingDeliveryIntent);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }

      }
    }

    // The send button passes this same field in as the parameter, so clearing it empties the list
    // the loop used and the activity forgets the selection after one send.
    this.selectList.clear();

    Log.e("select is clear", "select size:" + this.selectList.size());

    Toast.makeText(this, getString(R.string.sms_has_send), Toast.LENGTH_SHORT).show();

  }

  /**
   * Shows the same toast for every delivery report, without reading the intent's contents.
   */
  class myDeliveryIntentRevceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      Toast.makeText(getApplicationContext(), "短信已发到", Toast.LENGTH_SHORT).show();
    }

  }

  class myReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {


      // getResultCode carries the status the SMS layer set for the sent broadcast; only radio-off
      // reaches the user, the other listed codes are logged, and codes not listed are ignored.
      switch (getResultCode()) {
        case Activity.RESULT_OK:
          Log.i("sms has send ok", "sms has send ok");

          break;
        case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
          Log.i("sms result error genertc failure", "sms result error genertc failure");
          break;
        case SmsManager.RESULT_ERROR_RADIO_OFF:
          Toast.makeText(
              ShareBySMS.this,
              ShareBySMS.this.getString(R.string.radio_off),
              Toast.LENGTH_SHORT).show();
          break;
        case SmsManager.RESULT_ERROR_NULL_PDU:
          Log.i("sms result error null pdu", "sms result error null pdu");
          break;
      }
    }
  }

}
