/*
 * Displays a fixed help list of eight features, each row an icon with a title. onCreate turns the
 * parallel images and title arrays into one map per index, and a SimpleAdapter binds the "image"
 * and "title" keys to the iv and tv views of the list_help row layout.
 */
package ixmeria.museum.belmerix.net.cn.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import ixmeria.museum.belmerix.net.cn.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 帮助
 */
public class HelpActivity extends Activity {
	ListView listView;
	// 将图标和文字放入list中
			int[] images = new int[] { R.drawable.hide_treasure, R.drawable.hide_photo, R.drawable.hide_question, R.drawable.hide_camera,
					R.drawable.hide_panorama,R.drawable.hide_audio,R.drawable.hide_see,R.drawable.hide_ar };
			String[] title = new String[]{"寻宝游戏","拍照留念","互动问答","AR识别","360全景图",
					"天籁之音","河口藻类","人文历史区人像识别"};   				
			List<Map<String,Object>> data = new ArrayList<>();
			String[] from = {"image","title"};
			int[] to = {R.id.iv,R.id.tv};
			@Override
			protected void onCreate(Bundle savedInstanceState) {
				super. onCreate(savedInstanceState);
				setContentView(R.layout. activity_help);
				listView = (ListView) findViewById(R.id.listView);
				//准备data数据
				for(int i=0;i<images.length;i++ ){
					HashMap<String,Object> map = new HashMap<String,Object>();//添加一个hashmap
					map.put("image", images[i]);
					map.put("title", title[i]);
					data.add(map);
				}
				SimpleAdapter adapter = new SimpleAdapter(this,data,R.layout.list_help,from,to);
				listView.setAdapter(adapter);

		}

}
