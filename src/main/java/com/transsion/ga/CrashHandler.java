/*
 * Singleton uncaught-exception handler, installed by setPVTid, that records an app_crash event
 * under the stored tid. It then passes the crash to the previous default handler or kills the
 * process.
 */
package com.transsion.ga;

import android.content.Context;
import android.os.Build;
import android.os.Process;
import android.support.annotation.NonNull;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    Thread.UncaughtExceptionHandler defaultHandler ;

    private static CrashHandler instance = new CrashHandler();
    private int appId;

    private CrashHandler() {

    }

    static CrashHandler getInstance(){
        return instance;
    }

    void init(@NonNull Context context,int appId){
        this.appId = appId;
        // The previous handler is kept so crashes can be passed on after the event is recorded.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();     //得到系统自带的「错误默认处理器」
        Thread.setDefaultUncaughtExceptionHandler(this); //设置Thread的默认异常处理器为自定义CrashHandler
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        try {
            AthenaAnalytics.getInstance(appId).track("app_crash", null,appId);
            // The one-second pause gives the worker thread time to take the crash event before the
            // process ends; any failure here is printed and ignored.
            Thread.sleep(1000);
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        e.printStackTrace();
        // The previous handler is used only on API 24 and later and only if one existed; otherwise
        // the process kills itself.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && defaultHandler != null){
            defaultHandler.uncaughtException(t, e);
        }else{
            //杀掉当前程序
            Process.killProcess(Process.myPid());
        }

    }
}
