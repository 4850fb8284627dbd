/*
 * Shows a member's profile page: the logged-in member's own page when the incoming uid matches
 * Util.Uid (or none is given), otherwise a friend's page with fewer controls and follow/message
 * buttons. onCreate wires the views, starts getUserInfo on a worker thread and schedules a timer
 * that later shows the bottom navigation popup. Worker threads never touch views; they post
 * messages to myHandler, and handleMessage switches on arg1 to fill the profile, show the
 * navigation bar or show an error text. Avatar changes go from a picker dialog in onClick, through
 * onActivityResult, to a background upload whose outcome comes back the same way.
 */
package belvitec.mobile.member;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.baidu.mobstat.StatService;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import belvitec.mobile.R;
import belvitec.mobile.Util;

import nortetia.android.ui.Dialog;
import nortetia.android.ui.PhotoVideo;
import nortetia.android.ui.SyncDownPicture;
import nortetia.java.net.HttpClient;

public class Home extends Activity implements View.OnClickListener, Handler.Callback
{
    /**
     * The member whose page is shown; comparing it with Util.Uid decides own page versus friend
     * page throughout the class.
     */
    private int uid=0;
    /**
     * Set from the getUserInfo answer and sent as "name" to Write; stays empty until that answer
     * arrives.
     */
    private String username = "";
    /** The viewed member's getUserInfo answer; a friend's profile page is filled from it. */
    private JSONObject user = new JSONObject();
    /**
     * Created during construction on the main thread, so every message the worker threads and the
     * timer send is handled there. arg1 selects the action: 1 navigation bar, 2 profile data, 3
     * avatar upload failed, 4 show obj as text.
     */
    private Handler myHandler = new Handler(this);
    // Set in onDestroy, so a timer message that comes later shows nothing on the gone window.
    private boolean destroyed = false;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        requestWindowFeature( Window.FEATURE_CUSTOM_TITLE );
        setContentView( R.layout.user_home );
        getWindow().setFeatureInt( Window.FEATURE_CUSTOM_TITLE, R.layout.menu_top_nobt );
        getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );

        // getExtras() returns null when the activity starts without extras; the exception that
        // follows makes this fall back to the logged-in member's own page.
        try
        {
            uid=getIntent().getExtras().getInt( "uid" );
        }
        catch ( Exception e )
        {
            uid=Util.Uid;
        }

        // Own page: avatar, bind, logout, mail and password are clickable and the follow and
        // message buttons are hidden; the friend branch does the reverse.
        if ( uid == Util.Uid )
        { //我的主页
            findViewById( R.id.face ).setOnClickListener( this );
            findViewById( R.id.modify_face ).setOnClickListener( this );
            findViewById( R.id.bind ).setOnClickListener( this );
            findViewById( R.id.submit ).setOnClickListener( this );

            ( (TextView) findViewById( R.id.menu_title ) ).setText( "我的主页" );
            findViewById( R.id.guanzhu ).setVisibility( View.GONE );
            findViewById( R.id.send ).setVisibility( View.GONE );

            findViewById( R.id.mail ).setOnClickListener( this );
            findViewById( R.id.pass ).setOnClickListener( this );
        }
        else
        {//好友主页
            findViewById( R.id.mail ).setVisibility( View.GONE );
            findViewById( R.id.guanzhu ).setOnClickListener( this );
            findViewById( R.id.send ).setOnClickListener( this );

            findViewById( R.id.modify_face ).setVisibility( View.GONE );
            findViewById( R.id.bind_layout1 ).setVisibility( View.GONE );
            findViewById( R.id.bind_layout2 ).setVisibility( View.GONE );
            findViewById( R.id.bind_layout3 ).setVisibility( View.GONE );
            findViewById( R.id.submit ).setVisibility( View.GONE );

            ( (TextView) findViewById( R.id.menu_title ) ).setText( "好友主页" );
            ( (TextView) findViewById( R.id.shops ) ).setText( "她添加的商户" );
            ( (TextView) findViewById( R.id.friend ) ).setText( "她的好友" );
            ( (TextView) findViewById( R.id.info ) ).setText( "她的个人资料" );
        }

        // These six entries work on both kinds of page, and each target receives the uid extra
        // that onClick adds.
        findViewById( R.id.review ).setOnClickListener( this );
        findViewById( R.id.pics ).setOnClickListener( this );
        findViewById( R.id.favo ).setOnClickListener( this );
        findViewById( R.id.shops ).setOnClickListener( this );
        findViewById( R.id.friend ).setOnClickListener( this );
        findViewById( R.id.info ).setOnClickListener( this );


        // The fetch and the timer run independently, so their two messages may arrive in either
        // order.
        getUserInfo();
        // The anchor view has no window token during onCreate, so the popup is shown 500 ms later.
        // The timer thread cannot touch views and hands off through myHandler instead.
        new Timer().schedule( new TimerTask()
                              {
                                  @Override
                                  public void run()
                                  {
                                      android.os.Message msg = new android.os.Message();
                                      msg.arg1 = 1;
                                      myHandler.sendMessage( msg );
                                  }
                              }, 500 );
    }

    @Override
    public boolean handleMessage( android.os.Message msg )
    {
        // Only arg1 is read; calls such as obtainMessage(0, 4, 0, text) put 0 in what and 4 in
        // arg1.
        switch ( msg.arg1 )
        {
            case 1: //底部导航栏
                if ( destroyed ) break;//本页已销毁时不再弹出菜单
                //初始化导航
                LayoutInflater inflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE );
                View menuView = inflater.inflate( R.layout.menu_bottom, null );

                ( (ImageView) menuView.findViewById( R.id.nav_myi ) ).setImageResource( R.drawable.nav_my02 );

                // The four navigation items go to this activity's onClick, where each one leaves
                // this page.
                menuView.findViewById( R.id.nav_zsh ).setOnClickListener( this );
                menuView.findViewById( R.id.nav_zms ).setOnClickListener( this );
                menuView.findViewById( R.id.nav_zyh ).setOnClickListener( this );
                menuView.findViewById( R.id.nav_more ).setOnClickListener( this );

                PopupWindow mPopupWindow = new PopupWindow( menuView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );
                // Anchored to the member view at the bottom edge, spanning its full width.
                mPopupWindow.showAtLocation( (View) findViewById( R.id.member ), Gravity.BOTTOM, 0, 0 );
                break;

            case 2: //显示用户信息
                try
                {
                    JSONObject json = (JSONObject) msg.obj;
                    // Sex code 0 and 1 each map to its own label; any other number gets the third
                    // label.
                    int sex = json.getInt( "sex" );
                    String face = json.getString( "face" );

                    ( (TextView) findViewById( R.id.name ) ).setText( json.getString( "username" ) );
                    ( (TextView) findViewById( R.id.sex ) ).setText( sex == 0 ? "保密" : sex == 1 ? "男" : "女" );
                    ( (TextView) findViewById( R.id.point ) ).setText( json.getString( "point1" ) );


                    // The unread count replaces the mail label only when it is not "0"; on a
                    // friend's page that view is already hidden.
                    if ( !json.getString( "newmsg" ).equals( "0" ) )
                    {
                        ( (TextView) findViewById( R.id.mail ) ).setText( json.getString( "newmsg" ) );
                    }

                    ( (TextView) findViewById( R.id.review_t ) ).setText( json.getString( "review" ) );
                    ( (TextView) findViewById( R.id.pics_t ) ).setText( json.getString( "pics" ) );
                    ( (TextView) findViewById( R.id.favo_t ) ).setText( json.getString( "favs" ) );

                    ImageView img = (ImageView) findViewById( R.id.face );
                    // For example, an app path of /data/app and a face of uploads/u1.jpg give
                    // /data/app/uploads/u1.jpg.
                    String localFace = String.format( Locale.CHINA, "%s/%s", Util.getAppPath(), face );
                    // A face value such as ../../x resolves outside the app directory and is
                    // rejected here, so nothing is downloaded or written for it.
                    if ( isInsideAppPath( localFace ) )
                    {
                        // Receives the target view, the site address with the same relative face
                        // path, the local file path and a fallback image under uploads.
                        new SyncDownPicture().task( img,
                                String.format( Locale.CHINA, "http://www.appsite.example/%s", face ),
                                localFace,
                                String.format( Locale.CHINA, "%s/uploads/noimg.gif", Util.getAppPath() ) );
                    }
                    else
                    {
                        Log.e( Util.tag, "invalid face path: " + face );
                    }

                }
                catch ( JSONException e )
                {
                    // Any missing field ends the update at that point; labels already set keep
                    // their new text.
                    Log.e( Util.tag, e.getMessage() );
                }
                break;

            case 3: //头像修改失败
                Dialog.messageBox( this, "头像上传失败" );
                break;

            case 4: //显示错误
                Dialog.messageBox( Home.this, msg.obj.toString() );
                break;
        }
        // Returning false lets the Handler's own handleMessage run as well, which this plain
        // Handler leaves empty.
        return false;
    }

    public void onClick( View v )
    {
        // Built before the switch so every target page opened below receives this page's uid.
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt( "uid", uid );
        intent.putExtras( bundle );

        switch ( v.getId() )
        {
            // Each navigation choice finishes this page, so navigating away does not leave it on
            // the back stack.
            case R.id.nav_zsh:
                super.onBackPressed();
                finish();
                break;

            case R.id.nav_zms:
                startActivity( new Intent( this, belvitec.mobile.meishi.Home.class ) );
                finish();
                break;

            case R.id.nav_zyh:
                startActivity( new Intent( this, belvitec.mobile.coupon.Home.class ) );
                finish();
                break;

            case R.id.nav_more:
                startActivity( new Intent( this, belvitec.mobile.more.Home.class ) );
                finish();
                break;

            case R.id.face:
            case R.id.modify_face:
                // When not logged in this starts Login, and the next check then fails because
                // Util.Uid is still 0, so the dialog is not shown.
                if ( Util.Uid == 0 )
                {//没有登录成功
                    startActivity( new Intent( this, Login.class ) );
                }

                if ( Util.Uid > 0 )
                {
                    LayoutInflater inflater = getLayoutInflater();
                    View layout = inflater.inflate( R.layout.pop, null );

                    ( (TextView) layout.findViewById( R.id.pop_title ) ).setText( "修改头像" );

                    ListView lv = (ListView) layout.findViewById( R.id.pop_listview );
                    // Each row of Util.getPictureForm() needs a "name" to display and a "catid"
                    // that the click handler below reads.
                    SimpleAdapter adp = new SimpleAdapter( this, Util.getPictureForm(), R.layout.pop_item, new String[] {"name"}, new int[] {R.id.pop_item_txt} );
                    lv.setAdapter( adp );
                    final android.app.Dialog dlg = new android.app.Dialog( this, R.style.dialog );
                    dlg.setContentView( layout );

                    Window window = dlg.getWindow();
                    WindowManager.LayoutParams lp = window.getAttributes();
                    // Dims the page behind the dialog to 60 percent.
                    lp.dimAmount = 0.6f;
                    window.addFlags( WindowManager.LayoutParams.FLAG_DIM_BEHIND );
                    window.setAttributes( lp );

                    lv.setOnItemClickListener( new AdapterView.OnItemClickListener()
                    {

                        @Override
                        public void onItemClick( AdapterView<?> parent, View view, int position, long id )
                        {
                            Map<String, String> map = (Map<String, String>) parent.getItemAtPosition( position );
                            // catid "1" opens the in-app camera and "2" opens the gallery. Any
                            // other value only closes the dialog.
                            if ( map.get( "catid" ).equals( "1" ) )
                            {
                                Intent i = new Intent( Home.this, PhotoVideo.class );
                                Bundle ext = new Bundle();
                                ext.putString( "path", Util.getAppPath().concat( "/Camera/" ) );
                                i.putExtras( ext );
                                // Request code 1237 tells onActivityResult to read the file path
                                // from the "file" extra.
                                startActivityForResult( i, 1237 );
                            }
                            else if ( map.get( "catid" ).equals( "2" ) )
                            {
                                // Request code 1238 tells onActivityResult to resolve the returned
                                // content Uri through MediaStore.
                                startActivityForResult( new Intent( Intent.ACTION_PICK,
                                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI ), 1238 );
                            }
                            dlg.dismiss();
                        }
                    } );

                    layout.findViewById( R.id.pop_submit ).setOnClickListener( new View.OnClickListener()
                    {

                        @Override
                        public void onClick( View v )
                        {
                            dlg.dismiss();
                        }
                    } );
                    dlg.show();
                }
                break;

            case R.id.info: //个人信息
                intent.setClass( this, Info.class );
                // If this is tapped before getUserInfo answers, user is still empty, so sex falls
                // back to "0" and email and info become empty strings. Info then still has a "sex"
                // value to compare.
                intent.putExtra( "sex", user.optString( "sex", "0" ) ).putExtra( "email", user.optString( "email" ) ).putExtra( "info", user.optString( "info" ) );
                startActivity( intent );
                break;

            case R.id.bind://绑定商圈
                intent.setClass( this, Bind.class );
                startActivity( intent );
                break;

            case R.id.friend://好友列表
                intent.setClass( this, Friends.class );
                startActivity( intent );
                break;

            case R.id.shops://商家列表
                intent.setClass( this, Shops.class );
                startActivity( intent );
                break;

            case R.id.favo://收藏美食
                intent.setClass( this, Favorit.class );
                startActivity( intent );
                break;

            case R.id.review://点评记录
                intent.setClass( this, Review.class );
                startActivity( intent );
                break;

            case R.id.pics://我的图片
                intent.setClass( this, Photo.class );
                startActivity( intent );
                break;

            case R.id.send://写私信
                // uid is already in the bundle under the same key. name is empty if the profile
                // has not loaded yet.
                intent.putExtra( "uid", uid );
                intent.putExtra( "name", username );
                intent.setClass( this, Write.class );
                startActivity( intent );
                break;

            case R.id.guanzhu://关注
                // Shows the waiting notice at once, then submits the follow request off the main
                // thread.
                Dialog.messageBox( this, "正在提交数据，请稍后..." );
                new Thread( new Runnable()
                {

                    @Override
                    public void run()
                    {
                        // muid is the logged-in member and fuid is the member shown on this page.
                        Map<String, Object> params = Util.getMobile();
                        params.put( "muid", Util.Uid );
                        params.put( "fuid", uid );
                        JSONObject json = new HttpClient().getJSON( Util.user_gz, params );
                        if ( json == null )
                        {
                            // Every outcome, whether failure, Ok, error status or bad JSON, comes
                            // back as an arg1 4 text message.
                            myHandler.obtainMessage( 0, 4, 0, "发送数据失败" ).sendToTarget();
                        }
                        else
                        {
                            String status, msg;

                            try
                            {
                                status = json.getString( "Status" );
                                msg = json.getString( "Info" );

                                // Both branches show the server's Info text; the status only
                                // decides that the text is shown.
                                if ( status.equals( "Ok" ) )
                                {
                                    myHandler.obtainMessage( 0, 4, 0, msg ).sendToTarget();
                                }
                                else
                                {
                                    myHandler.obtainMessage( 0, 4, 0, msg ).sendToTarget();
                                }

                            }
                            catch ( JSONException e )
                            {
                                myHandler.obtainMessage( 0, 4, 0, "服务器返回数据格式不正确" ).sendToTarget();
                            }
                        }
                    }
                } ).start();
                break;

            case R.id.pass://修改密码
                intent.setClass( this, ChangePass.class );
                startActivity( intent );
                break;

            case R.id.mail://私信列表
                intent.setClass( this, Message.class );
                startActivity( intent );
                break;

            case R.id.submit://退出登录
                // Logging out clears the cached uid and profile, so the next own-page visit has to
                // log in again.
                Util.Uid = 0;
                Util.userinfo.clear();
                super.onBackPressed();
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        // Stays empty for a cancelled result or a code other than 1237 or 1238, so nothing is
        // uploaded.
        String file = "";
        if ( resultCode == RESULT_OK )
        {
            if ( requestCode == 1237 )
            {
                // PhotoVideo returns the saved picture's path in the "file" extra.
                file = data.getStringExtra( "file" );
            }
            else if ( requestCode == 1238 )
            {
                Uri selectedImage = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};

                // Reads the DATA column, the file path of the picked image. A null cursor leaves
                // file empty.
                Cursor cursor = getContentResolver().query( selectedImage, filePathColumn, null, null, null );
                if ( cursor != null )
                {
                    cursor.moveToFirst();

                    int columnIndex = cursor.getColumnIndex( filePathColumn[0] );
                    file = cursor.getString( columnIndex );
                    cursor.close();
                }
            }
            // An empty or missing path, as with any other request code, means nothing is uploaded.
            if ( file != null && !file.equals( "" ) )
            {
                // Copied into a final local so the upload thread can read it.
                final String hcfile = file;
                final ProgressDialog dlgpic = new ProgressDialog( this );
                dlgpic.setMessage( "正在上传头像,请稍后..." );
                // Not cancelable; the upload thread closes it when the request returns.
                dlgpic.setCancelable( false );
                dlgpic.show();

                new Thread( new Runnable()
                {

                    @Override
                    public void run()
                    {
                        Map<String, Object> params = Util.getMobile();
                        params.put( "uid", Util.Uid );
                        HttpClient hc = new HttpClient();
                        // Sent as a multipart attachment named file1, next to the mobile
                        // parameters and uid.
                        hc.addAttachment( "file1", hcfile );
                        JSONObject json = hc.getJSON( Util.modifyFace, params );
                        android.os.Message msg = new android.os.Message();
                        // Closed before the result is examined, so the dialog goes away on success
                        // and on failure alike.
                        dlgpic.cancel();
                        if ( json == null )
                        {
                            // A null answer becomes arg1 3, the fixed upload-failed message, and
                            // the thread ends here.
                            msg = new android.os.Message();
                            msg.arg1 = 3;
                            myHandler.sendMessage( msg );
                            return;
                        }

                        try
                        {
                            // The server's Info text is shown whatever the status is; only a
                            // missing field gives the local format-error text.
                            String info = json.getString( "Info" );
                            msg.arg1 = 4;
                            msg.obj = info;
                            myHandler.sendMessage( msg );
                        }
                        catch ( JSONException e )
                        {
                            msg.arg1 = 4;
                            msg.obj = "服务器返回数据格式不正确";
                            myHandler.sendMessage( msg );
                        }

                    }
                } ).start();
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        StatService.onResume( this );
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Checked by the delayed navigation message, which the timer can still deliver after this
        // point.
        destroyed = true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        StatService.onPause( this );
    }

    /**
     * Resolves both paths to canonical form, so ".." segments and links cannot escape the app
     * directory, then requires the target to start with the base plus a separator. For example, a
     * base of /data/app accepts /data/app/uploads/a.jpg but not /data/appx/a.jpg or /data/app
     * itself.
     */
    private static boolean isInsideAppPath( String path )
    {
        try
        {
            String base = new File( Util.getAppPath() + "/" ).getCanonicalPath();
            String target = new File( path ).getCanonicalPath();
            // Appending the separator is what stops a sibling directory sharing the same name
            // prefix from matching.
            String prefix = base.endsWith( File.separator ) ? base : base + File.separator;
            return target.startsWith( prefix );
        }
        catch ( IOException e )
        {
            // If a path cannot be resolved, it is treated as outside.
            return false;
        }
    }

    /**
     * Fetches the profile for uid on a worker thread. Errors become arg1 4 messages, and a good
     * answer becomes arg1 2 with the JSON as obj.
     */
    private void getUserInfo()
    {
        new Thread( new Runnable()
        {

            @Override
            public void run()
            {
                android.os.Message msg = new android.os.Message();
                Map<String, Object> params = Util.getMobile();
                params.put( "uid", uid );
                JSONObject json = new HttpClient().getJSON( Util.getUserInfo, params );
                if ( json == null )
                {
                    msg.arg1 = 4;
                    msg.obj = "获取会员信息失败";
                    myHandler.sendMessage( msg );
                }
                else
                {
                    try
                    {
                        // A Status of "Error" shows the server's Info text instead of the profile.
                        if ( json.getString( "Status" ).equals( "Error" ) )
                        {//获取用户失败
                            msg.arg1 = 4;
                            msg.obj = json.getString( "Info" );
                            myHandler.sendMessage( msg );
                        }
                        else
                        {
                            // username and user are set here on the worker thread; onClick reads
                            // them later when send or info is tapped.
                            username = json.getString( "username" );
                            user = json;
                            if ( uid == Util.Uid )
                            {//保存用户信息
                                // Only the own profile is written to Util's cache; Info reads that
                                // cache when it is opened for the own page.
                                Util.saveUserInfo( json );
                            }
                            msg.arg1 = 2;
                            msg.obj = json;
                            myHandler.sendMessage( msg );
                        }
                    }
                    catch ( JSONException e )
                    {
                        msg.arg1 = 4;
                        msg.obj = "解析服务器数据失败";
                        myHandler.sendMessage( msg );
                    }
                }
            }
        } ).start();
    }
}
