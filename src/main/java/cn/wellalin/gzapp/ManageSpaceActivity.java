/*
 * Screen that wipes the app's own files once the user confirms. The button shows a dialog, and its
 * positive button calls clearAppData. clearAppData walks the internal and external files
 * directories, passes each entry to the recursive deleteFile, then shows a toast and ends the
 * process a second later. The internal entry "keeps" is always spared, and "base" is spared unless
 * the base-data checkbox is ticked.
 */
package cn.wellalin.gzapp;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

public class ManageSpaceActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manage_space_activity);
        Button clearDataButton = findViewById(R.id.clearDataButton);
        clearDataButton.setOnClickListener((v)->{
            new AlertDialog.Builder(this).setTitle("是否清理数据？")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton("清理", (dialog, which) -> {
                       clearAppData();
                    })
                    .setNegativeButton("取消", (dialog, which) -> {

                    }).show();
        });
    }

    private void clearAppData(){
        File internalDir = this.getFilesDir();
        File externalDir = this.getExternalFilesDir("");
        // base data is only removed when the checkbox is ticked
        boolean keepBaseData = !((CheckBox)findViewById(R.id.baseDataCheckBox)).isChecked();

        for(File file : internalDir.listFiles()){
            if(file.getName().equals("keeps") || (keepBaseData && file.getName().equals("base"))){
                Log.i("CLEAR-DATA","ignore file: "+file);
                continue;
            }
            // This is reached only when the checkbox is ticked, because otherwise "base" was
            // skipped above; GZBridgeService is notified before the folder is deleted.
            if(file.getName().equals("base")){
                GZBridgeService.whenCleanBaseData();
            }
            deleteFile(file);
        }

        // getExternalFilesDir can return null when shared storage is unavailable, hence the check;
        // the external side has no keep list, so every entry goes.
        if(externalDir != null && externalDir.exists()){
            for(File file : externalDir.listFiles()){
                deleteFile(file);
            }
        }
        Toast.makeText(this, "数据已清除", Toast.LENGTH_LONG).show();

        // The one-second delay lets the toast show before System.exit ends the process.
        new Handler().postDelayed(()->{
            System.exit(0);
        },1000);
    }

    /**
     * Depth-first: children are deleted before their directory, because File.delete does not
     * remove a non-empty directory. Delete results are not checked, and an exception only stops
     * the walk of that one subtree, leaving the caller's loop running.
     */
    private void deleteFile(File file){
        try{
            if(file.isFile()){
                file.delete();
            }else{
                for(File f : file.listFiles()){
                    deleteFile(f);
                }
                file.delete();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
