/*
 * Runs the runtime permission request for external storage writing and phone state, then reports
 * the outcome to one static listener. A caller sets the listener with setPermissionListener and
 * starts the activity. onResume asks only for the permissions not yet granted. If none are
 * missing, it reports onAllow at once and finishes; otherwise onRequestPermissionsResult reports
 * onAllow or onDeny. In both cases the listener is cleared and the activity finishes.
 * checkPermission lets a caller test the same permissions without starting the activity.
 */
package com.iqiyi.sdk.platform;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.iqiyi.iflex.iFlex;
import com.selnorio.plugin.utils.GameLog;

import java.util.ArrayList;
import java.util.List;

/**
 *  使用这个activity监听权限检测结果
 *  只检测了基础的 读写存储 和 手机状态 权限
 */
public class PermissionCheckActivity extends FragmentActivity {
    /**
     * Compared in onRequestPermissionsResult so that results for any other request code are
     * ignored.
     */
    private static final int PERMISSION_REQUEST_CODE = 110 ;
    private static String[] permissionGroup = new String[]{
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_PHONE_STATE
    };

    /**
     * Static, so every instance shares one listener. It is cleared once the result is reported,
     * so it does not keep the caller alive after the activity finishes.
     */
    private static GamePlatformCheckPermissionListener permissionListener ;

    private List<String> unauthorionGroup = new ArrayList<String>() ;
    public static void setPermissionListener ( GamePlatformCheckPermissionListener listener ){
        permissionListener = listener ;
    }

    /**
     * Returns false as soon as one permission in the group is not granted, so true means both are
     * granted.
     */
    public static boolean checkPermission ( Activity activity ){
        boolean result = true ;
        for ( String permission : permissionGroup ){
            if ( ContextCompat.checkSelfPermission(activity, permission ) != PackageManager.PERMISSION_GRANTED ){
                result = false ;
                break;
            }
        }

        return result ;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A negative value leaves the activity's default orientation unchanged.
        int iqiyiOrientation = iFlex.getOrientation();
        if (iqiyiOrientation >= 0){
            setRequestedOrientation(iqiyiOrientation);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        getUnAuthorizePermission(this);
        if ( unauthorionGroup.size() > 0 ){
            // Only the missing permissions are requested. For example, with storage granted and
            // phone state missing, the dialog asks for phone state alone.
            ActivityCompat.requestPermissions(this , unauthorionGroup.toArray(new String[0]), PERMISSION_REQUEST_CODE );
        }else{
            if ( permissionListener != null ){
                permissionListener.onAllow();
            }
            permissionListener = null ;
            this.finish();
        }

    }

    private void getUnAuthorizePermission ( Activity activity ){
        for ( String permission : permissionGroup ){
            if ( ContextCompat.checkSelfPermission(activity , permission ) != PackageManager.PERMISSION_GRANTED ){
                unauthorionGroup.add(permission);
            }
        }
    }

    @SuppressLint("Override")
    @TargetApi(23)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if ( PERMISSION_REQUEST_CODE == requestCode ){
            boolean isAllow  = false ;
            // For each requested permission, its matching result sets isAllow, and a denied one
            // stops both loops with onDeny. For example, with storage granted and phone state
            // denied, isAllow goes true and then false, and onDeny is reported. An empty result
            // array, which the platform can deliver when the request is interrupted, leaves
            // isAllow false.
            for ( String permission: unauthorionGroup ){
                for ( int x = 0 ; x < permissions.length ; x ++ ){
                    GameLog.log_d("permission : " + permissions[x]);
                    if ( TextUtils.equals(permission, permissions[x])){
                        int result = grantResults[x];
                        if ( result != PackageManager.PERMISSION_GRANTED ){
                            isAllow = false ;
                            break ;
                        }
                        isAllow = true ;
                    }
                }
                if ( !isAllow ){
                    break ;
                }
            }
            if ( isAllow ){
                if ( permissionListener != null ){
                    permissionListener.onAllow();
                }
            }else{
                if ( permissionListener != null ){
                    permissionListener.onDeny();
                }
            }
            permissionListener = null ;
            this.finish();
        }
    }
}
