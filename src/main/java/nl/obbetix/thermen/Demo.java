/*
 * Fetches the app instances on launch and, in the handler callback, either goes straight to
 * Template or asks the user to pick an instance first. The choice is saved with
 * AppInstanceHelper.setSelected before Template opens, so Template and UAModel read the chosen
 * instance. Demo finishes itself once Template starts.
 */
package nl.obbetix.thermen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

import nl.obbetix.model.AppInstanceHelper;
import nl.obbetix.model.AppInstanceHelper.AppInstanceModel;

/**
 * The launcher: fetches the app instances, lets the user choose one when none is selected, then
 * opens Template. A failed fetch shows AppInstanceHelper's retry alert.
 */
public class Demo extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppInstanceHelper.getAppInstances(this, new Handler(new Handler.Callback() {
            @Override
            @SuppressWarnings("unchecked")
            public boolean handleMessage(Message msg) {
                // Only arg1 == 1 carries the instance list in obj. Any other result is ignored
                // here.
                if (msg.arg1 == 1) {
                    showInstances((ArrayList<AppInstanceModel>) msg.obj);
                }
                return true;
            }
        }));
    }

    private void showInstances(final ArrayList<AppInstanceModel> instances) {
        // A stored selection skips the chooser, even though the list has just been fetched.
        if (AppInstanceHelper.getSelectedApp(this) != null) {
            openTemplate();
            return;
        }

        // names follows the list order, so the tapped row's index picks the matching instance.
        String[] names = new String[instances.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = instances.get(i).getCorporationName();
        }

        new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setCancelable(false)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppInstanceHelper.setSelected(instances.get(which), Demo.this);
                        openTemplate();
                    }
                })
                .show();
    }

    private void openTemplate() {
        startActivity(new Intent(this, Template.class));
        // Finishing here removes the launcher from the task, so back from Template does not return
        // to the chooser.
        finish();
    }
}
