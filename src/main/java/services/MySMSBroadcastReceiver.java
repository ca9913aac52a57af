/*
 * Pulls a verification code out of an SMS Retriever broadcast and rebroadcasts it inside the app.
 */
package services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Receives the SMS Retriever's message and hands the code in it (its first run of four or more
 * digits) on to the verification screen: action SMSBroadcastReceiver, extra EXTRAS_VERIFY_CODE.
 */
public class MySMSBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        // Other actions and intents without extras stop here, before any extra is read or cast.
        if (!SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction()) || extras == null)
            return;
        // A missing status, or any code other than SUCCESS such as a timeout, sends nothing.
        Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
        if (status == null || status.getStatusCode() != CommonStatusCodes.SUCCESS)
            return;
        // The empty default means a missing message simply finds no match instead of throwing.
        String message = extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE, "");
        // The first match is taken whole. For "Code 12345, ref 99" it sends 12345, while a message
        // with only "123" sends nothing.
        Matcher matcher = Pattern.compile("\\d{4,}").matcher(message);
        if (matcher.find()) {
            // setPackage limits the broadcast to this app's own receivers.
            context.sendBroadcast(new Intent("SMSBroadcastReceiver")
                    .setPackage(context.getPackageName())
                    .putExtra("EXTRAS_VERIFY_CODE", matcher.group()));
        }
    }
}
