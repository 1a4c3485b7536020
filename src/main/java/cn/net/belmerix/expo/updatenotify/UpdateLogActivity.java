/*
 * Displays an UpdateLog passed in the intent extra "bean" (the key NotificationTool fills) as
 * Chinese or English text under a styled title bar, and its back button always leads to
 * HomeActivity.
 */
package cn.net.belmerix.expo.updatenotify;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.net.belmerix.expo.db.UpdateLog;
import cn.net.belmerix.expo.utils.DeviceInfo;

import ixmeria.museum.belmerix.net.cn.Conf;
import ixmeria.museum.belmerix.net.cn.R;
import ixmeria.museum.belmerix.net.cn.ui.HomeActivity;
import ixmeria.museum.belmerix.net.cn.ui.UIActivity;

public class UpdateLogActivity extends UIActivity {
    ImageView btnBack;
    UpdateLog myLog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_updatelog);
        setTxt(R.id.txt_title,R.color.white,"数据更新",R.drawable.title_bg,35,LinearLayout.LayoutParams.MATCH_PARENT,70,Conf.LINEAR_LAYOUT,true);
        TextView logView = (TextView)findViewById(R.id.log);
        ImageView btnBack = (ImageView)findViewById(R.id.btn_back);
        // The launching intent must carry a Serializable UpdateLog under "bean"; if it is missing,
        // myLog is null and the toString call below throws.
        myLog = (UpdateLog)getIntent().getSerializableExtra("bean");
        // Only the exact value "chinese" selects the Chinese text; any other language value shows
        // English.
        if(DeviceInfo.language.equals("chinese")){
            logView.setText(myLog.toChineseString());
        }else {
            logView.setText(myLog.toEnglishString());
        }
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Opens HomeActivity explicitly and then finishes, so this screen does not stay in
                // the back stack.
                Intent intent = new Intent(UpdateLogActivity.this,HomeActivity.class);
                startActivity(intent);
                finish();
            }
        });

    }
}
