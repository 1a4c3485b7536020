/*
 * Shows one exhibit screen. The title, id and optional collect flag come from the launching
 * intent, and the picture, description and collect state come from the place query. The screen
 * offers collect, leave-message and share buttons, plus one feature button picked by the place's
 * provider value, and a music bar when the exhibit has an audio file. Picture, audio and feature
 * downloads run in AsyncTask subclasses that write into the app cache directory, then reveal the
 * views or start the next activity from onPostExecute. The touch handler and the tasks share the
 * fPath, intent, prgBar and list fields, so each one reassigns them before use.
 */
package ixmeria.museum.belmerix.net.cn.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.net.belmerix.ar.EasyARActivity;

import ixmeria.museum.belmerix.net.cn.CacheFileProvider;
import ixmeria.museum.belmerix.net.cn.Conf;
import ixmeria.museum.belmerix.net.cn.CreateXML;
import ixmeria.museum.belmerix.net.cn.CustomProgressDialog;
import ixmeria.museum.belmerix.net.cn.DownloadDB;
import ixmeria.museum.belmerix.net.cn.GetSqlStr;
import ixmeria.museum.belmerix.net.cn.MyDialog;
import ixmeria.museum.belmerix.net.cn.R;
import ixmeria.museum.belmerix.net.cn.SetCollect;
import ixmeria.museum.belmerix.net.cn.https.MyHttpClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import org.apache.http.HttpResponse;

public class ExhibitActivity extends UIActivity
{
	private Animation anim, animMusic;

	/**
	 * image is the cache file name of the main picture, id is the placeid string used in every
	 * query, and file is the audio fileid, which stays "" when the exhibit has no audio row.
	 */
	private String image, id, file, title, info, collect, server, token, imageid, provider;
	/**
	 * Tells BelmerixAsyncTaskPic which listing to read: "ar" reads the ar table, and any other
	 * value reads the compass table.
	 */
	private String signString = "";

	private TextView txt_title, txt;
	private ImageView img_collect, img_ar, img_share, img_pic, img_shadow2, img_loadingMusic,
			img_loading, img_phone, img_compass, img_micro, img_musicControl, img_panorama;
	private ImageView img_edit;

	private LinearLayout ll_btns, ll_music, ll_loadingMusic, ll_loading;
	private ScrollView scrollView;
	private SeekBar seekBar_music;

	private MediaPlayer player;
	private Drawable bg;
	private float picHeight;

	CustomProgressDialog prgBar;

	/**
	 * File paths from the dialer query; each tap of the phone button appends every row again.
	 */
	private ArrayList<String> arrFPath = new ArrayList<String>();
	private ArrayList<String> arrARImage = new ArrayList<String>();
	/**
	 * arrDownIamge and arrMode2 are parallel lists: a mode of "" saves the download under its id,
	 * and "png" saves it as id + ".png".
	 */
	private ArrayList<String> arrDownIamge = new ArrayList<String>();
	private ArrayList<String> arrMode2 = new ArrayList<String>();

	/**
	 * play is true while the user wants playback and false after the pause button, which lets
	 * updateThread tell a finished track from a user pause.
	 */
	private boolean play;
	/**
	 * signPause is false only after onPause paused a playing player, so onResume restarts only
	 * that case; signSbarTouch is false while the seek bar is being dragged.
	 */
	private boolean boolOnClick, signPause, signSbarTouch;
	/**
	 * countDown is the number of queued feature images, and resultDown counts successful downloads
	 * (set to -1 on a failure); the AR or compass screen opens only when the two are equal.
	 */
	private int resultDown, countDown;
	private ArrayList<String> imageArray = new ArrayList<String>();
	private ArrayList<String> nameArray = new ArrayList<String>();

	/**
	 * A press tints the touched icon green. Release or cancel clears the tint and runs that
	 * button's action, so a cancelled gesture also triggers it. Returning true keeps every
	 * following event of the gesture coming here.
	 */
	private View.OnTouchListener onTouch = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				// img is a field so the release event can clear the tint set by the press; views
				// other than the buttons listed leave it null.
				img = null;

				if (v == img_edit)
					img = img_edit;
				else if (v == img_share)
					img = img_share;
				else if (v == img_phone)
					img = img_phone;
				else if (v == img_ar)
					img = img_ar;
				else if (v == img_compass)
					img = img_compass;
				else if (v == img_micro)
					img = img_micro;
				else if (v == img_panorama)
					img = img_panorama;

				if (img != null)
					img.setColorFilter(getResources().getColor(R.color.green_33));
			}
			else if ((event.getAction() == MotionEvent.ACTION_UP)
					|| (event.getAction() == MotionEvent.ACTION_CANCEL))
			{
				// None of the branches below assigns intentClass, so the closing startActivity
				// block is skipped for them.
				intentClass = null;
				intent = new Intent();
				if (img != null)
					img.setColorFilter(null);

				// Copies the cached picture to cache/<title>.png so the shared attachment carries
				// the exhibit name, for example cache/123.jpg becomes cache/Vase.png. If neither
				// file exists, only the text is shared.
				if (v == img_share)
				{
					File fPath = new File("/data/data/ixmeria.museum.belmerix.net.cn/cache/" + image);
					File refPath = new File("/data/data/ixmeria.museum.belmerix.net.cn/cache/" + title + ".png");
					Intent shareIntent = new Intent(Intent.ACTION_SEND);

					if (fPath.exists() && !refPath.exists())
					{
						CopySdcardFile("/data/data/ixmeria.museum.belmerix.net.cn/cache/" + image,
								"/data/data/ixmeria.museum.belmerix.net.cn/cache/" + title + ".png");
						setUri(refPath, shareIntent);
					}
					else if (refPath.exists())
						setUri(refPath, shareIntent);

					// The type stays text/plain even when a picture stream is attached; the body
					// text goes into both sms_body and EXTRA_TEXT.
					shareIntent.setType("text/plain");
					shareIntent.putExtra("sms_body", title + ": " + info);
					shareIntent.putExtra(Intent.EXTRA_SUBJECT, cxt.getString(R.string.app_name));
					shareIntent.putExtra(Intent.EXTRA_TEXT, title + "\n" + info);
					((Activity) cxt).startActivity(Intent.createChooser(shareIntent,
							cxt.getString(R.string.dialog_share_mode)));
				}
				else if (v == img_edit)
				{
					intent.setClass(cxt, LeaveMessageActivity.class);
					// Integer.valueOf throws NumberFormatException if id is not numeric.
					intent.putExtra("id", Integer.valueOf(id));
					cxt.startActivity(intent);
					((Activity) cxt).overridePendingTransition(android.R.anim.fade_in,
							android.R.anim.fade_out);
				}
				else if (v == img_phone)
				{
					// The dialer query has no place filter, so every row's file_path is collected.
					Cursor cursor = db.rawQuery("select file_path from dialer", null);
					int count = cursor.getCount();
					if (count > 0)
					{
						String fp;

						for (int i = 0; i < count; i++)
						{
							cursor.moveToPosition(i);
							fp = cursor.getString(cursor.getColumnIndex("file_path"));
							arrFPath.add(fp);
						}
					}
					cursor.close();

					// FileAsyncTask2 downloads any missing dialer files and then opens
					// PhoneMusicActivity.
					FileAsyncTask2 fileAsyncTask = new FileAsyncTask2();
					fileAsyncTask.execute();
				}
				else if (v == img_ar)
				{
					signString = "ar";
					// The tag list for AR is cached as cache/<id>.xml. It is built from the ar
					// table only on the first tap, and later taps reuse the file.
					fPath = new File("/data/data/ixmeria.museum.belmerix.net.cn/cache/" + id + ".xml");
					arrARImage.clear();
					if (!fPath.exists())
					{
						Cursor cursor = db.rawQuery(
								"select tagimageid1 from ar where hostplaceid = ?", new String[] { id });
						for (int i = 0; i < cursor.getCount(); i++)
						{
							cursor.moveToPosition(i);
							String image = cursor.getString(cursor.getColumnIndex("tagimageid1")).trim();
							// Blank tag ids are skipped, and each kept one gets ".png" to match
							// the name BelmerixAsyncTaskPic saves it under.
							if (!image.equals(""))
								arrARImage.add(image + ".png");
						}
						cursor.close();

						for (String str : arrARImage)
							System.out.println(">>>" + str);

						CreateXML xml = new CreateXML();
						xml.WriteFileData(id + ".xml", xml.WriteXmlStr(arrARImage));
					}

					// This check decides whether the XML was written; if it is absent, a toast
					// reports that there is no image.
					if (fPath.exists())
					{
						BelmerixAsyncTaskPic belmerixAsyncTaskPic = new BelmerixAsyncTaskPic();
						belmerixAsyncTaskPic.execute();
					}
					else
					{
						Toast.makeText(cxt, R.string.dialog_not_image, Toast.LENGTH_SHORT).show();
					}
				}
				else if (v == img_compass)
				{
					signString = "compass";
					BelmerixAsyncTaskPic belmerixAsyncTaskPic = new BelmerixAsyncTaskPic();
					belmerixAsyncTaskPic.execute();
				}
				else if (v == img_micro)
				{
					// Collects the image fileids of this place and their names, in Chinese when
					// language is "chn" and otherwise from the english column.
					Cursor cursor = db.rawQuery(
							"select fileid, chinese, english from file join translation on original = title where file_type = 'image' and placeid = ?",
							new String[] { id });

					while (cursor.moveToNext())
					{
						imageArray.add(cursor.getString(cursor.getColumnIndex("fileid")));

						if (UIActivity.language.equals("chn"))
						{
							nameArray.add(GetSqlStr.getSqlName(cursor));
						}
						else
						{
							nameArray.add(GetSqlStr.getSqlNameEn(cursor, "english"));
						}
					}
					cursor.close();

					// The lists are filled fresh here and are cleared only after a successful
					// launch in PicAsyncTask2.
					if (imageArray.size() == 0)
					{
						MyDialog.dialogSimple(cxt,
								cxt.getResources().getString(R.string.dialog_not_image), false,
								true, null).show();
					}
					else
					{
						PicAsyncTask2 picAsyncTask = new PicAsyncTask2();
						picAsyncTask.execute();
					}
				}
				else if (v == img_panorama)
				{
					Cursor cursor = db.rawQuery("select imageid_equirect from panorama where placeid = ?",
							new String[] { id });
					// When several panorama rows match, the last one read wins.
					while (cursor.moveToNext())
					{
						imageid = cursor.getString(cursor.getColumnIndex("imageid_equirect"));
					}
					cursor.close();

					// A cached panorama opens at once; otherwise BelmerixAsyncTask downloads it first
					// and opens it on success.
					if (bmCache.checkPicExist(cxt, imageid))
					{
						intent.putExtra("imageid", imageid);
						intent.setClass(cxt, PanoramaActivity.class);
						cxt.startActivity(intent);
					}
					else
					{
						BelmerixAsyncTask task = new BelmerixAsyncTask();
						task.execute();
					}
				}

				if (intentClass != null)
				{
					intent.setClass(cxt, intentClass);
					startActivity(intent);
					overridePendingTransition();
				}
			}

			return true;
		}
	};

	@Override
	protected void onResume()
	{
		super.onResume();
		// Restarts only a player that onPause paused; one the user paused stays paused.
		if (player != null && !signPause)
		{
			signPause = true;
			player.start();
		}
		// Undoes the share copy: if the original cached picture is gone, the <title>.png copy is
		// renamed back to it.
		File fPath = new File("/data/data/ixmeria.museum.belmerix.net.cn/cache/" + title + ".png");
		File refPath = new File("/data/data/ixmeria.museum.belmerix.net.cn/cache/" + image);
		if (fPath.exists() && !refPath.exists())
			fPath.renameTo(refPath);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The progress loop reads the player, so it stops before the player goes.
		handler.removeCallbacks(updateThread);
		if (player != null)
		{
			player.release();
			player = null;
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// signPause is cleared only when something was actually playing, so onResume knows whether
		// to restart it.
		if (player != null && player.isPlaying())
		{
			signPause = false;
			player.pause();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exhibit);

		// The order matters: initParams sets id and title, getDB uses id to fill image, info and
		// collect, and initUI needs all four.
		initParams();
		getDB();
		initUI();

		// btns
		ll_btns = (LinearLayout) findViewById(R.id.ll_btn);

		img_edit = new ImageView(this);
		// One LLLP instance (136 by 86 with margins) is shared by every button added below.
		LLLP = setParams.setLLLPs(136, 86);
		LLLP.topMargin = setSize.getH(30);
		LLLP.bottomMargin = setSize.getH(30);
		LLLP.leftMargin = setSize.getW(15);
		LLLP.rightMargin = setSize.getW(15);
		img_edit.setImageBitmap(bmCache.getBitmap(R.drawable.menu_edit, cxt));
		img_edit.setLayoutParams(LLLP);
		img_edit.setOnTouchListener(onTouch);

		img_share = new ImageView(this);
		img_share.setImageBitmap(bmCache.getBitmap(R.drawable.menu_share, cxt));
		img_share.setLayoutParams(LLLP);
		img_share.setOnTouchListener(onTouch);

		ll_btns.addView(img_edit);
		ll_btns.addView(img_share);

		// provider picks at most one extra feature button; a value that matches none of the
		// branches adds no button.
		c = db.rawQuery("select provider from place where placeid = ?", new String[] { id });
		if (c.getCount() > 0)
		{
			c.moveToFirst();
			provider = c.getString(c.getColumnIndex("provider"));
		}
		c.close();
		System.out.println(provider);
		if (provider.equals("recognitionProvider")
				|| provider.equals("recognitionOverlayProvider"))
		{
			img_ar = new ImageView(this);
			img_ar.setImageBitmap(bmCache.getBitmap(R.drawable.menu_ar, cxt));
			img_ar.setLayoutParams(LLLP);
			img_ar.setOnTouchListener(onTouch);

			ll_btns.addView(img_ar);
		}
		else if (provider.equals("soundDiallerProvider"))
		{
			img_phone = new ImageView(this);
			img_phone.setImageBitmap(bmCache.getBitmap(R.drawable.menu_phone, cxt));
			img_phone.setLayoutParams(LLLP);
			img_phone.setOnTouchListener(onTouch);

			ll_btns.addView(img_phone);
		}
		else if (provider.equals("compassProvider"))
		{
			img_compass = new ImageView(this);
			img_compass.setImageBitmap(bmCache.getBitmap(R.drawable.menu_compass, cxt));
			img_compass.setLayoutParams(LLLP);
			img_compass.setOnTouchListener(onTouch);

			ll_btns.addView(img_compass);
		}
		else if (provider.equals("microscopeProvider"))
		{
			img_micro = new ImageView(this);
			img_micro.setImageBitmap(bmCache.getBitmap(R.drawable.menu_micro, cxt));
			img_micro.setLayoutParams(LLLP);
			img_micro.setOnTouchListener(onTouch);

			ll_btns.addView(img_micro);
		}
		else if (provider.equals("panoramaProvider"))
		{
			img_panorama = new ImageView(this);
			img_panorama.setImageBitmap(bmCache.getBitmap(R.drawable.menu_panorama, cxt));
			img_panorama.setLayoutParams(LLLP);
			img_panorama.setOnTouchListener(onTouch);

			ll_btns.addView(img_panorama);
		}

		// music
		file = "";
		// Only the first audio row is used; file stays "" when there is none, and downFile then
		// lays out the screen without music.
		c = db.rawQuery("select fileid from file where file_type = 'audio' and placeid = ?",
				new String[] { id });
		if (c.getCount() > 0)
		{
			c.moveToFirst();
			file = c.getString(c.getColumnIndex("fileid"));
		}
		c.close();

		// Runs after the buttons so the music bar or the full-height scroll layout is set last.
		downFile();
	}

	/**
	 * Copies the file in 1024-byte chunks and returns 0 on success or -1 on any exception.
	 */
	public int CopySdcardFile(String fromFile, String toFile)/* 复制文件 */
	{
		try
		{
			InputStream fosfrom = new FileInputStream(fromFile);
			OutputStream fosto = new FileOutputStream(toFile);
			byte bt[] = new byte[1024];
			int c;
			while ((c = fosfrom.read(bt)) > 0)
			{
				fosto.write(bt, 0, c); // 将内容写到新文件当中
			}
			fosfrom.close();
			fosto.close();
			return 0;

		} catch (Exception ex)
		{
			return -1;
		}
	}

	private void setUri(File refPath, Intent shareIntent)
	{
		// The content URI plus the read grant let the chosen share target open the cached file.
		Uri uri = CacheFileProvider.uriFor(refPath);
		shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
		shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	}

	/**
	 * collect is null when the launcher did not pass it, and getDB then fills it from the place
	 * row.
	 */
	private void initParams()
	{
		intent = getIntent();

		title = intent.getStringExtra("title");
		id = intent.getStringExtra("id");
		collect = intent.getStringExtra("collect");

		// server and token feed the picture and audio download URLs, and the default "" applies
		// when they are missing.
		server = pre.getString("server", "");
		token = pre.getString("token", "");

		signPause = true;
		signSbarTouch = true;
		play = true;
	}

	private void getDB()
	{
		// Joins the place row to its translation on the description, giving the picture id, the
		// collect flag and the text in both languages.
		c = db
				.rawQuery(
						"select collect, imageid1, chinese, english from place join translation on original = description where placeid = ?",
						new String[] { id });
		if (c.getCount() > 0)
		{
			c.moveToFirst();

			image = c.getString(c.getColumnIndex("imageid1"));

			if (language.equals("chn"))
			{
				info = GetSqlStr.getSqlName(c);
			}
			else
			{
				info = GetSqlStr.getSqlNameEn(c, "english");
			}

			if (collect == null)
				collect = c.getString(c.getColumnIndex("collect"));
		}
	}

	private void initUI()
	{
		int x = -1;
		// Titles of 10 or more characters get a fixed width of 520 passed to setTxt; shorter ones
		// pass -1.
		if (title.length() >= 10)
			x = 520;

		txt_title = setTxt(R.id.txt_title, R.color.white, title, -1, 40, x, 70, Conf.LINEAR_LAYOUT, true);
		txt_title.setShadowLayer(3f, 3f, 3f, cxt.getResources().getColor(R.color.black2));

		txt = setTxt(R.id.txt_info, R.color.white, info, -1, 33, -1, -2, Conf.LINEAR_LAYOUT, false);
		setPadding(txt, 20, 10, 5, 0);

		scrollView = (ScrollView) findViewById(R.id.scroll);
		LLLP = setParams.setLLLPs(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		LLLP.bottomMargin = setSize.getH(65);
		// The 65 bottom margin leaves room for the music bar; setScroll removes it when there is
		// no audio.
		scrollView.setLayoutParams(LLLP);

		// A collect value of "0" shows the off icon, and any other value shows the on icon;
		// boolOnClick mirrors that state for collectOnClick.
		if (collect.equals("0"))
		{
			img_collect = setImg(R.id.img_collect, R.drawable.collect_exhibit_off, 52, 66, Conf.LINEAR_LAYOUT, 0, 0,
					5, 0);
			boolOnClick = false;
		}
		else
		{
			img_collect = setImg(R.id.img_collect, R.drawable.collect_exhibit_on, 52, 66, Conf.LINEAR_LAYOUT, 0, 0,
					5, 0);
			boolOnClick = true;
		}

		img_collect.setOnClickListener(collectOnClick);

		// 读取缓存中的图片,没有就去下载
		if (bmCache.checkPicExist(cxt, image))
			setPic();
		else
		{
			setLoading();
			PicAsyncTask asyncTaskPic = new PicAsyncTask();
			asyncTaskPic.execute();
		}
	}

	private void setPic()
	{
		img_pic = (ImageView) findViewById(R.id.img_pic);
		img_pic.setBackgroundResource(R.drawable.frame_2);
		img_pic.setImageBitmap(bmCache.getBitmap(image, cxt));
		img_pic.setVisibility(View.VISIBLE);
		// The height comes from bmCache, the width follows the picture's aspect ratio through
		// setSize.getW, and setPicW then clamps the width to the screen.
		getH = bmCache.getHeight();
		picHeight = getH;
		getW = setSize.getW(getH, bmCache.getWidth(), bmCache.getHeight());
		setPicW(getW);
		LLLP = setParams.setLLLP(getW, (int) picHeight);
		LLLP.topMargin = setSize.getH(20);

		img_pic.setLayoutParams(LLLP);

		img_pic.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// MapActivity opens only when image is non-blank and present in the cache.
				if (!(image.trim().equals("") || !bmCache.checkPicExist(cxt, image)))
				{
					intent.putExtra("imageid", image);
					intent.putExtra("title", title);
					intent.setClass(cxt, MapActivity.class);
					cxt.startActivity(intent);
					overridePendingTransition();
				}
			}
		});

		anim = AnimationUtils.loadAnimation(cxt, R.anim.img_show);
		img_pic.setAnimation(anim);
		anim.start();
	}

	private void setLoading()
	{
		ll_loading = (LinearLayout) findViewById(R.id.ll_loading);

		setRotateAnim();
		img_loading = setImg(R.id.img_loading, R.drawable.loading, 50, 50, Conf.LINEAR_LAYOUT);

		// The spinner is shown only when setRotateAnim produced an animation.
		if (rotateAnim != null)
		{
			img_loading.setVisibility(View.VISIBLE);
			img_loading.setAnimation(rotateAnim);
			rotateAnim.start();
		}
	}

	private void setPicW(int picWidht)
	{
		// 屏幕宽度 - 边距
		int w = sw - setSize.getW(50);
		// Scales the height by w / picWidht when the picture is too wide. For example, a 400 high,
		// 800 wide picture with w = 600 gives 400*0.1/(800*0.1)*600 = 300 high and 600 wide.
		if (picWidht > w)
		{
			getH = (int) (picHeight * 0.1 / (picWidht * 0.1) * w);
			picHeight = getH;
			getW = w;
		}
		else
			getW = picWidht;
	}

	/* set music */
	private void downFile()
	{
		if (!file.equals(""))
		{
			fPath = new File("/data/data/ixmeria.museum.belmerix.net.cn/cache/" + file);
			// This player only tests whether the cached audio file is playable. A null result
			// deletes the file, so the next check treats it as missing and downloads it again.
			player = MediaPlayer.create(getApplicationContext(), Uri.fromFile(fPath));

			if (player == null)
				fPath.delete();

			if (!fPath.exists())
			{
				// The music spinner reuses the same ll_loading view and img_loading image as the
				// picture spinner, resized to a 75-high strip.
				ll_loadingMusic = (LinearLayout) findViewById(R.id.ll_loading);
				LLLP = setParams.setLLLPs(LinearLayout.LayoutParams.MATCH_PARENT, 75);
				ll_loadingMusic.setLayoutParams(LLLP);

				img_loadingMusic = (ImageView) findViewById(R.id.img_loading);
				initLoading(R.drawable.loading2, 50, img_loadingMusic, 0);

				if (rotateAnim != null)
				{
					ll_loadingMusic.setVisibility(View.VISIBLE);
					img_loadingMusic.setAnimation(rotateAnim);
					rotateAnim.start();
				}

				// FileAsyncTask downloads the audio and then calls setPlayer or setScroll from its
				// onCancelled.
				FileAsyncTask fileAsyncTask = new FileAsyncTask();
				fileAsyncTask.execute();
			}
			else
				setPlayer();
		}
		else
			setScroll();
	}

	private void setPlayer()
	{
		// A second null here deletes the file and falls back to the layout without a music bar.
		// The player downFile opened to test the file gives way to this one.
		if (player != null)
			player.release();
		player = MediaPlayer.create(getApplicationContext(),
				Uri.fromFile(new File("/data/data/ixmeria.museum.belmerix.net.cn/cache/" + file)));

		if (player != null)
		{
			initMusic();

			try
			{
				player.prepare();
			} catch (IllegalStateException e)
			{
				e.printStackTrace();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			fPath.delete();
			setScroll();
		}
	}

	/**
	 * Reveals the shadow and the music bar and wires the control button and seek bar; playback
	 * waits for the first tap on the control.
	 */
	private void initMusic()
	{
		img_shadow2 = (ImageView) findViewById(R.id.img_shadow2);

		img_shadow2.setVisibility(View.VISIBLE);
		img_shadow2.setImageBitmap(bmCache.getBitmap(R.drawable.footer_bg_shadow, cxt));
		LLLP = setParams.setLLLPs(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		LLLP.bottomMargin = setSize.getH(65);
		img_shadow2.setLayoutParams(LLLP);

		ll_music = (LinearLayout) findViewById(R.id.ll_music);
		LLLP = setParams.setLLLPs(LinearLayout.LayoutParams.MATCH_PARENT, 65);
		ll_music.setLayoutParams(LLLP);
		ll_music.setBackgroundResource(R.drawable.music_bg);
		ll_music.setVisibility(View.VISIBLE);

		img_musicControl = (ImageView) findViewById(R.id.img_musicControl);
		img_musicControl.setImageBitmap(bmCache.getBitmap(R.drawable.music_start, cxt));
		getW = setSize.getW(40);
		LLLP = setParams.setLLLP(getW, getW);
		LLLP.leftMargin = setSize.getW(15);
		img_musicControl.setLayoutParams(LLLP);
		img_musicControl.setOnClickListener(musicClick);

		seekBar_music = (SeekBar) findViewById(R.id.seekBar_music);
		bg = cxt.getResources().getDrawable(R.drawable.seekbar_color_exhibit);
		seekBar_music.setProgressDrawable(bg);
		bg = cxt.getResources().getDrawable(R.drawable.seekbar_thumb_exhibit);
		seekBar_music.setThumb(bg);
		LLLP = setParams.setLLLP(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		seekBar_music.setLayoutParams(LLLP);
		seekBar_music.setPadding(setSize.getW(25), 0, setSize.getW(28), 0);
		seekBar_music.setOnSeekBarChangeListener(seekBarChange);
	}

	SeekBar.OnSeekBarChangeListener seekBarChange = new SeekBar.OnSeekBarChangeListener()
	{

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar)
		{
			// Stops updateThread from overwriting the thumb while the user drags it.
			signSbarTouch = false;
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar)
		{
			if (player != null)
				player.seekTo(seekBar.getProgress());
			signSbarTouch = true;
		}
	};

	private View.OnClickListener musicClick = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			if (v == img_musicControl)
			{
				if (player != null)
				{
					// The button toggles between starting and pausing, and pausing sets play to
					// false so updateThread does not treat the pause as the end of the track.
					if (!player.isPlaying())
						startPlay();
					else
					{
						player.pause();
						img_musicControl.setImageBitmap(bmCache.getBitmap(R.drawable.music_start,
								cxt));
						play = false;
					}

				}
			}
		}
	};

	private void startPlay()
	{
		// Posts the progress loop before starting playback; the loop then keeps reposting itself.
		handler.post(updateThread);
		player.start();

		img_musicControl.setImageBitmap(bmCache.getBitmap(R.drawable.music_pause2, cxt));
		play = true;
	}

	/**
	 * handleMessage does nothing, so handler is used only to post updateThread.
	 */
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
		}
	};

	/**
	 * Reposts itself with no delay, so it runs on every pass of the handler's queue until
	 * onDestroy removes it.
	 */
	private Runnable updateThread = new Runnable()
	{

		@Override
		public void run()
		{
			// 获得歌曲现在播放位置并设置成播放进度条的值
			if (signSbarTouch && player != null)
			{
				// A stopped player with play and signPause both true means the track reached its
				// end, so it rewinds to 0 and shows the start icon. A user pause (play false)
				// falls through to a plain progress refresh.
				if (!player.isPlaying() && play && signPause)
				{
					seekBar_music.setProgress(0);
					player.seekTo(0);
					img_musicControl.setImageBitmap(bmCache.getBitmap(R.drawable.music_start, cxt));
				}
				else
				{
					seekBar_music.setMax(player.getDuration());
					seekBar_music.setProgress(player.getCurrentPosition());
				}
			}
			
			handler.post(updateThread);
		}
	};

	@SuppressWarnings("deprecation")
	public void initLoading(int drawable, int size, ImageView img_loading, int top)
	{
		// rotateAnim is created once with a linear interpolator so the spin has a constant speed,
		// and later calls reuse it.
		if (rotateAnim == null)
		{
			rotateAnim = AnimationUtils.loadAnimation(cxt, R.anim.rotate); // 一个默认加载中动画.所有图片同时增加此动画
			LinearInterpolator lir = new LinearInterpolator();
			rotateAnim.setInterpolator(lir);
		}

		// The loading image is a size-by-size square scaled by setSize, pushed down by top.
		getW = setSize.getW(size);
		LLLP = setParams.setLLLP(getW, getW);
		LLLP.topMargin = setSize.getH(top);
		img_loading.setLayoutParams(LLLP);
		img_loading.setImageBitmap(bmCache.getBitmap(drawable, cxt));
	}

	private void setScroll()
	{
		// no music
		LLLP = setParams.setLLLPs(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		scrollView.setLayoutParams(LLLP);
	}

	private void downImageFile(String url) throws Exception
	{
		MyHttpClient httpConnect = new MyHttpClient();
		HttpResponse response = httpConnect.GetInputStream(url);
		InputStream inStream = response.getEntity().getContent();

		// Writes the panorama download into cache/<imageid> from offset 0; "rws" writes each chunk
		// through to storage.
		File file = new File("/data/data/ixmeria.museum.belmerix.net.cn/cache/", imageid);
		RandomAccessFile raf = new RandomAccessFile(file, "rws");
		raf.seek(0);
		byte[] buf = new byte[10240];
		int len = 0;
		while ((len = inStream.read(buf)) != -1)
		{
			raf.write(buf, 0, len);
		}
		inStream.close();
		raf.close();
	}

	// inner class
	private final class BelmerixAsyncTask extends AsyncTask<Object, Object, Object>
	{

		@Override
		public void onPostExecute(Object result)
		{
			super.onPostExecute(result);
			// doInBackground returns "0" only when downImageFile finished without an exception.
			if (result.equals("0"))
			{
				intent.putExtra("imageid", imageid);
				intent.setClass(cxt, PanoramaActivity.class);
				cxt.startActivity(intent);
			}
			else
			{
				Toast.makeText(cxt, R.string.toast_down_fail, Toast.LENGTH_SHORT).show();
			}
			// Calling onCancelled directly reuses its dialog dismissal; the task itself is not
			// cancelled.
			onCancelled();
		}

		@Override
		public void onPreExecute()
		{
			startProgressDialog();
			super.onPreExecute();
		}

		@Override
		public void onCancelled()
		{
			stopProgressDialog();
			super.onCancelled();
		}

		private void startProgressDialog()
		{
			// prgBar is shared by every task; it is created on first use and shown again
			// afterwards.
			if (prgBar == null)
			{
				prgBar = CustomProgressDialog.createDialog(cxt);
				prgBar.show();
			}
			else
			{
				prgBar.show();
			}
		}

		private void stopProgressDialog()
		{
			if (prgBar != null)
			{
				if (prgBar.isShowing())
					prgBar.dismiss();
			}
		}

		@Override
		protected Object doInBackground(Object... params)
		{
			// Reads server and token from preferences at run time rather than from the fields set
			// in initParams.
			String url = pre.getString("server", "") + "/tess/api/ips.php?getimagefile="
					+ imageid + "&token=" + pre.getString("token", "");
			try
			{
				downImageFile(url);
				return "0";
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return "-1";
			}

		}

	}

	private final class PicAsyncTask2 extends AsyncTask<Object, Object, Object>
	{
		@Override
		public void onPostExecute(Object result)
		{
			super.onPostExecute(result);
			boolean bool = true;
			// The result is ignored: the cache is checked again, and any missing image turns bool
			// false.
			for (int i = 0; i < imageArray.size(); i++)
			{
				if (!bmCache.checkPicExist(cxt, imageArray.get(i)))
				{
					bool = false;
				}
			}
			onCancelled();
			if (bool)
			{
				intent = new Intent(cxt, MicroscopeActivity.class);
				intent.putExtra("imageArray", imageArray);
				intent.putExtra("nameArray", nameArray);
				cxt.startActivity(intent);
				((Activity) cxt).overridePendingTransition(android.R.anim.fade_in,
						android.R.anim.fade_out);
				// The lists are cleared after the launch so the next microscope tap refills them
				// from the query.
				imageArray.clear();
				nameArray.clear();
			}
			else
			{
				Toast.makeText(cxt, R.string.toast_down_fail, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onPreExecute()
		{
			super.onPreExecute();
			if (prgBar == null)
			{
				prgBar = CustomProgressDialog.createDialog(cxt);
				prgBar.show();
			}
			else
			{
				prgBar.show();
			}
		}

		@Override
		public void onCancelled()
		{
			super.onCancelled();
			if (prgBar != null)
			{
				if (prgBar.isShowing())
					prgBar.dismiss();
			}
		}

		@Override
		public void onProgressUpdate(Object... values)
		{
			super.onProgressUpdate(values);
		}

		@Override
		protected Object doInBackground(Object... params)
		{

			MyHttpClient httpClient = new MyHttpClient();
			for (int i = 0; i < imageArray.size(); i++)
			{
				// Only images missing from the cache are fetched, and the first failure returns
				// false and ends the loop.
				if (!bmCache.checkPicExist(cxt, imageArray.get(i)))
				{
					String url = pre.getString("server", "") + "/tess/api/ips.php?getfile="
							+ imageArray.get(i) + "&token=" + pre.getString("token", "");
					System.out.println("pic:" + imageArray.get(i));
					try
					{
						DownloadDB.downImageFile(url, imageArray.get(i),
								"/data/data/ixmeria.museum.belmerix.net.cn/cache/", httpClient);
						publishProgress(i);
					}
					catch (Exception e)
					{
						e.printStackTrace();
						return false;
					}
				}
			}
			return true;
		}
	}

	/* AR / compass images */
	private class BelmerixAsyncTaskPic extends AsyncTask<Object, Object, Object>
	{

		@Override
		protected void onProgressUpdate(Object... values)
		{
			super.onProgressUpdate(values);
		}

		private void startProgressDialog()
		{
			// Unlike the other tasks, this one drops prgBar after dismissing it, so the next task
			// builds a new dialog.
			if (prgBar == null)
				prgBar = CustomProgressDialog.createDialog(cxt);
			prgBar.show();
		}

		private void stopProgressDialog()
		{
			if (prgBar != null)
			{
				prgBar.dismiss();
				prgBar = null;
			}
		}

		@Override
		public void onPostExecute(Object result)
		{
			super.onPostExecute(result);
			// Launches only when every queued download succeeded. With nothing queued, resultDown
			// 0 equals countDown 0 and the screen opens; when the query returns no rows, countDown
			// keeps its value from an earlier run.
			if (countDown == resultDown)
			{
				if (signString.equals("ar"))
				{
					fPath = new File("/data/data/ixmeria.museum.belmerix.net.cn/cache/" + id + ".xml");
					System.out.println("path:/data/data/ixmeria.museum.belmerix.net.cn/cache/" + id + ".xml");
					if (fPath.exists())
					{
						// Stores the provider and the exhibit id under "ar" and "arId" in pre
						// before EasyARActivity starts.
						pre.edit().putString("ar", provider).commit();
						pre.edit().putString("arId", "" + id).commit();
						intent = new Intent(cxt, EasyARActivity.class);
						cxt.startActivity(intent);
						((Activity) cxt).overridePendingTransition(android.R.anim.fade_in,
								android.R.anim.fade_out);
					}
					else
					{
						MyDialog.dialogSimple(cxt,
								cxt.getResources().getString(R.string.dialog_not_image), false,
								true, null).show();
					}
				}
				else
				{
					intent = new Intent(cxt, CompassActivity.class);
					intent.putExtra("id", "" + id);
					cxt.startActivity(intent);
					((Activity) cxt).overridePendingTransition(android.R.anim.fade_in,
							android.R.anim.fade_out);
				}
			}
			else
			{
				Toast.makeText(cxt, cxt.getString(R.string.toast_down_fail), Toast.LENGTH_SHORT)
						.show();
			}

			stopProgressDialog();
		}

		@Override
		public void onPreExecute()
		{
			super.onPreExecute();
			startProgressDialog();
		}

		@Override
		protected Object doInBackground(Object... params)
		{

			// url first holds the SQL text and is later reused for each download URL.
			resultDown = 0;
			String url;
			if (signString.equals("ar"))
			{
				url = "select tagimageid1, showimageid from ar where hostplaceid = ?";
				Log.i("exhibit", id+"");
			}
			else
			{
				url = "select showimageid from compass where hostplaceid = ?";
			}
			Cursor cursor = db.rawQuery(url, new String[] { id });
			if (cursor.getCount() > 0)
			{
				countDown = cursor.getCount();
				for (int i = 0; i < countDown; i++)
				{
					cursor.moveToPosition(i);
					
					// Queues, per row, the show image under its id and, for AR, the tag image as
					// id + ".png". For example, two rows with everything missing queue s1, t1, s2,
					// t2 in that order.
					String show = cursor.getString(cursor.getColumnIndex("showimageid")).trim();
					Log.i("exhibit", show);
					if (!show.equals("") && !bmCache.checkPicExist(cxt, show))
					{
						arrDownIamge.add(show);
						arrMode2.add("");
					}

					if (signString.equals("ar"))
					{
						String tag = cursor.getString(cursor.getColumnIndex("tagimageid1")).trim();
						if (!tag.equals("") && !bmCache.checkPicExist(cxt, tag + ".png"))
						{
							arrDownIamge.add(tag);
							arrMode2.add("png");
						}
					}
				}

				countDown = arrDownIamge.size();
				
				// The cache is checked again before each download, so an entry that is already
				// present counts as a success without a request.
				for (int i = 0; i < countDown; i++)
				{
						url = pre.getString("server", "") + "/tess/api/ips.php?getimagefile="
								+ arrDownIamge.get(i) + "&token=" + pre.getString("token", "");
						System.out.println(arrDownIamge.get(i));
						try
						{
								if(arrMode2.get(i).equals("")){
									if(!bmCache.checkPicExist(cxt, arrDownIamge.get(i))){
										downImageFile(url, arrDownIamge.get(i));
									}
								}else{
									if(!bmCache.checkPicExist(cxt, arrDownIamge.get(i) + ".png")){
										downImageFile(url, arrDownIamge.get(i) + ".png");
									}
								}
							
							publishProgress(i);
							resultDown++;
						} catch (Exception e)
						{
							e.printStackTrace();
							// Failure sets -1 but the loop continues; later successes count up
							// from -1, so any failure leaves the total below countDown.
							resultDown = -1;
						}
				}

			}
			cursor.close();

			return resultDown;
		}

		/**
		 * Same stream-to-file copy as the outer downImageFile, but it saves under the given name
		 * instead of imageid.
		 */
		private void downImageFile(String url, String image) throws Exception
		{
			MyHttpClient httpConnect = new MyHttpClient();
			HttpResponse response = httpConnect.GetInputStream(url);
			InputStream inStream = response.getEntity().getContent();

			File file = new File("/data/data/ixmeria.museum.belmerix.net.cn/cache/", image);
			RandomAccessFile raf = new RandomAccessFile(file, "rws");
			raf.seek(0);
			byte[] buf = new byte[10240];
			int len = 0;
			while ((len = inStream.read(buf)) != -1)
			{
				raf.write(buf, 0, len);
			}
			inStream.close();
			raf.close();
		}

	}

	private View.OnClickListener collectOnClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Switches the icon first, then SetCollect stores "0" or "1" for this id and shows the
			// matching toast; boolOnClick flips afterwards.
			if (boolOnClick)
			{
				img_collect.setImageBitmap(bmCache.getBitmap(R.drawable.collect_exhibit_off, cxt));
				SetCollect.setCollect("0", cxt, cv, db, id, R.string.toast_un_add);
			}
			else
			{
				img_collect.setImageBitmap(bmCache.getBitmap(R.drawable.collect_exhibit_on, cxt));
				SetCollect.setCollect("1", cxt, cv, db, id, R.string.toast_add);
			}

			// reversal
			boolOnClick = !boolOnClick;
		}
	};

	// inner class
	public class PicAsyncTask extends AsyncTask<Object, Object, Object>
	{

		@Override
		protected void onProgressUpdate(Object... values)
		{
			super.onProgressUpdate(values);
			// onCancelled adds nothing beyond the base call here, so a progress update only marks
			// that the download finished.
			onCancelled();
		}

		@Override
		public void onPostExecute(Object result)
		{
			super.onPostExecute(result);
			onCancelled();

			ll_loading.setVisibility(View.GONE);

			// If the download failed and img_pic already exists, it collapses to a 5-high strip
			// instead of showing a picture.
			if (bmCache.checkPicExist(cxt, image))
				setPic();
			else if (img_pic != null)
			{
				img_pic.setVisibility(View.VISIBLE);
				img_pic.setLayoutParams(setParams.setLLLPs(LinearLayout.LayoutParams.MATCH_PARENT, 5));
			}
		}

		@Override
		public void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		public void onCancelled()
		{
			super.onCancelled();
		}

		@Override
		protected Object doInBackground(Object... params)
		{
			// httpClient is a shared field; FileAsyncTask also assigns it and closes it in its
			// onCancelled.
			httpClient = new MyHttpClient();

			if (!bmCache.checkPicExist(cxt, image))
			{
				String url = server + "/tess/api/ips.php?getimagefile=" + image + "&token="
						+ token;
				System.out.println(image);
				try
				{
					DownloadDB.downImageFile(url, image,
							"/data/data/ixmeria.museum.belmerix.net.cn/cache/", httpClient);
					// Progress is published only after a successful download.
					publishProgress(0);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

			return null;
		}
	}

	// inner class
	private final class FileAsyncTask extends AsyncTask<Object, Object, Object>
	{

		@Override
		public void onPostExecute(Object result)
		{
			super.onPostExecute(result);
			// doInBackground always returns true, so this log appears even after a failed
			// download; success is judged by whether the file exists in onCancelled.
			if ((Boolean) result)
			{
				Log.i("log", "download success");
			}
			onCancelled();
		}

		@Override
		public void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		public void onCancelled()
		{
			super.onCancelled();

			// Closes the client that doInBackground assigned to the shared httpClient field.
			httpClient.close();

			// Both music spinner views are hidden together; ll_loadingMusic is set only when
			// downFile started the download.
			if (ll_loadingMusic != null)
			{
				ll_loadingMusic.setVisibility(View.GONE);
				img_loadingMusic.setVisibility(View.GONE);
			}

			// fPath points at the audio file again (the AR and dialer buttons reuse the field, and
			// setPlayer deletes it). Whether it exists decides between the player and the layout
			// without music.
			fPath = new File("/data/data/ixmeria.museum.belmerix.net.cn/cache/" + file);
			if (fPath.exists())
			{
				setPlayer();

				// ll_music is set only when setPlayer got a working player and ran initMusic, so
				// the slide-in animation is skipped otherwise.
				if (ll_music != null)
				{
					animMusic = AnimationUtils.loadAnimation(cxt, R.anim.img_show2);
					ll_music.setAnimation(animMusic);
					animMusic.start();
				}
			}
			else
				setScroll();
		}

		@Override
		public void onProgressUpdate(Object... values)
		{
			super.onProgressUpdate(values);
		}

		@Override
		protected Object doInBackground(Object... params)
		{
			httpClient = new MyHttpClient();

			String url = server + "/tess/api/ips.php?getfile=" + file + "&token=" + token;
			System.out.println(file);
			try
			{
				DownloadDB.downImageFile(url, file, "/data/data/ixmeria.museum.belmerix.net.cn/cache/", httpClient);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			return true;
		}
	}

	// inner class
	private final class FileAsyncTask2 extends AsyncTask<Object, Object, Object>
	{
		@Override
		public void onPostExecute(Object result)
		{
			super.onPostExecute(result);
			boolean bool = true;
			for (int i = 0; i < arrFPath.size(); i++)
			{
				fPath = new File("/data/data/ixmeria.museum.belmerix.net.cn/cache/" + arrFPath.get(i));
				// Blank paths count as present, so only a real missing file makes the launch fail.
				if (!fPath.exists() && !arrFPath.get(i).equals(""))
				{
					bool = false;
				}
			}
			onCancelled();
			if (bool)
			{
				// Reuses the intent that onTouch reset on release, with no extras added.
				intent.setClass(cxt, PhoneMusicActivity.class);
				cxt.startActivity(intent);
				((Activity) cxt).overridePendingTransition(android.R.anim.fade_in,
						android.R.anim.fade_out);
			}
			else
			{
				Toast.makeText(cxt, R.string.toast_down_fail, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onPreExecute()
		{
			super.onPreExecute();

			if (prgBar == null)
			{
				prgBar = CustomProgressDialog.createDialog(cxt);
				prgBar.show();
			}
			else
			{
				prgBar.show();
			}
		}

		@Override
		public void onCancelled()
		{
			super.onCancelled();

			if (prgBar != null)
			{
				if (prgBar.isShowing())
					prgBar.dismiss();
			}
		}

		@Override
		public void onProgressUpdate(Object... values)
		{
			super.onProgressUpdate(values);

		}

		@Override
		protected Object doInBackground(Object... params)
		{
			MyHttpClient httpClient = new MyHttpClient();
			for (int i = 0; i < arrFPath.size(); i++)
			{
				fPath = new File("/data/data/ixmeria.museum.belmerix.net.cn/cache/" + arrFPath.get(i));
				if (!fPath.exists() && !arrFPath.get(i).equals(""))
				{
					String url = pre.getString("server", "") + "/tess/upload/" + arrFPath.get(i);
					System.out.println("dialer:" + url);
					try
					{
						DownloadDB.downImageFile(url, arrFPath.get(i),
								"/data/data/ixmeria.museum.belmerix.net.cn/cache/", httpClient);
						publishProgress(i);
					}
					catch (Exception e)
					{
						e.printStackTrace();
						return false;
					}
				}
			}
			return true;
		}
	}
}
