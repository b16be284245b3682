/*
 * Turns an alarm broadcast into a launch of GZBridgeFullscreenActivity that carries the alarm's
 * type and extraInfo, then passes the same two values to GZBridgeService.scheduleAlarmNotice.
 */
package cn.wellalin.gzapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {
    public final static String ACTION="cn.wellalin.gzapp.Alarm";
    final static int REQUEST_CODE=1;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action are ignored, so nothing is launched or rescheduled for
        // them.
        if(ACTION.equals(intent.getAction())) {
            String type = intent.getStringExtra("type");
            String extraInfo = intent.getStringExtra("extraInfo");
            Intent activityIntent = new Intent(context, GZBridgeFullscreenActivity.class);
            // A receiver's context is not an activity, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK or the start fails.
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The activity receives the broadcast action under gzAction, along with the unchanged
            // type and extraInfo extras, which may be null.
            activityIntent.putExtra("gzAction",intent.getAction());
            activityIntent.putExtra("type",type);
            activityIntent.putExtra("extraInfo",extraInfo);
            context.startActivity(activityIntent);

            // Rescheduling runs on a daemon thread one second after the activity start was
            // requested; any failure is only printed. goAsync keeps the process alive until then.
            final PendingResult pending = goAsync();
            Thread t = new Thread(()->{
                try {
                    Thread.sleep(1000);
                    GZBridgeService.scheduleAlarmNotice(type,extraInfo);
                }catch (Exception e){
                    e.printStackTrace();
                }finally {
                    pending.finish();
                }
            });
            t.setDaemon(true);
            t.start();
        }
    }
}
