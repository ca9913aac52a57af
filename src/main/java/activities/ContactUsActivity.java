/*
 * Shows a contact screen of four cards and turns each tap into an outside intent: a chat link, the
 * phone dialer, an email app chooser or a map page. One shared click listener switches on the
 * tapped view's id, so adding a card needs both a binding in onCreate and a case in that switch.
 * Start failures on the chat and dialer cards become toasts. The email card goes through a
 * chooser, and the map card starts its intent directly.
 */
package activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.Toast;

import me.axbox.app.R;

public class ContactUsActivity extends EnhancedActivity {
    private CardView telegramCard;
    private CardView phoneCard;
    private CardView emailCard;
    private CardView addressCard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);

        telegramCard = (CardView) findViewById(R.id.cardTelegram);
        phoneCard = (CardView) findViewById(R.id.cardPhone);
        emailCard = (CardView) findViewById(R.id.cardEmail);
        addressCard = (CardView) findViewById(R.id.cardAddress);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The phone, email and address cases share this variable. The chat case builds its
                // own local Intent.
                Intent intent = null;
                switch (view.getId()) {
                    case R.id.cardTelegram:
                        getPackageManager();
                        try {
                            // Opens a WhatsApp chat with the support number
                            String toNumber = "15550100000";
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse("http://api.whatsapp.com/send?phone="+toNumber));
                            startActivity(i);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(ContactUsActivity.this, R.string.msg_dont_exist_whatsapp, Toast.LENGTH_LONG).show();
                        }
                        break;
                    case R.id.cardPhone:
                        intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse("tel:5550100"));
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(ContactUsActivity.this, R.string.msg_dont_exist_dialer, Toast.LENGTH_LONG).show();
                        }
                        break;
                    case R.id.cardEmail:
                        // ACTION_SENDTO with a mailto URI limits the handlers to email apps.
                        // Subject and body extras start empty.
                        intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                                "mailto", "info@contact.example", null));
                        intent.putExtra(Intent.EXTRA_SUBJECT, "");
                        intent.putExtra(Intent.EXTRA_TEXT, "");

                        // The chooser lets the user pick the app, with the contact-us button text
                        // as its title.
                        startActivity(Intent.createChooser(intent, getResources().getString(R.string.btn_contact_us)));
                        break;
                    case R.id.cardAddress:
                        intent = new Intent(android.content.Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("https://www.google.com/maps/place/Example+Place/@0.0,0.0,15z"));
                        startActivity(intent);
                        break;
                }
            }
        };

        // The four cards share one listener, which tells them apart only by view id.
        telegramCard.setOnClickListener(onClickListener);
        phoneCard.setOnClickListener(onClickListener);
        emailCard.setOnClickListener(onClickListener);
        addressCard.setOnClickListener(onClickListener);

    }
}
