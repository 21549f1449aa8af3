package slots.machine.winning.android;

import android.content.Intent;
import android.os.Bundle;

import com.pridelor.commonlib.PluginFacebook;
import com.pridelor.commonlib.PluginMisc;
import com.pridelor.commonlib.PluginPayment;
import com.pridelor.commonlib.payment.PaymentGooglePlay;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity: joins the payment and Facebook plug-ins to it, hands on the push type that
 * opened it, and forwards the lifecycle calls the plug-ins need.
 */
public class AppActivity extends Cocos2dxActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PluginFacebook.getInstance().initWithActivity(this);
        PluginPayment.getInstance().initWithActivity(this, new PaymentGooglePlay(this));

        // Only a launch from a push carries "type". Without it the stored push type is kept, not
        // cleared.
        String pushType = getIntent().getStringExtra("type");
        if (pushType != null) {
            PluginMisc.setPushType(pushType);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Facebook login, permission and share screens report back through here. Without this call
        // their results never reach native code.
        PluginFacebook.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        PluginPayment.getInstance().onResume();
    }

    @Override
    protected void onDestroy() {
        // The payment plug-in is released before super.onDestroy, while the activity is still
        // whole.
        PluginPayment.getInstance().onDestory();
        super.onDestroy();
    }
}
