/*
 * Owns the serial port /dev/ttyS4 at 115200 baud and bridges it with EventBus. Incoming data is
 * matched as whole strings: "111" is answered with "112", "110" starts AssessActivity, "150" posts
 * ExitPage, and anything else is ignored. Every SendData posted by the activities is written to
 * the port. onCreate registers on the bus, builds the manager, attaches the listeners and then
 * opens the port; onDestroy unregisters and closes it.
 */
package com.solleno.assesssys

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log
import com.solleno.assesssys.bean.EventBean
import com.kongqw.serialportlibrary.SerialPortManager
import com.kongqw.serialportlibrary.listener.OnOpenSerialPortListener
import com.kongqw.serialportlibrary.listener.OnSerialPortDataListener
import java.io.File
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 服务，用于监听串口数据
 */
class PortService:Service() {
    lateinit var mSerialPortManager:SerialPortManager;
    override fun onBind(intent: Intent?): IBinder? {
        TODO("Not yet implemented")
    }

    override fun onCreate() {
        super.onCreate()
        EventBus.getDefault().register(this)
        mSerialPortManager = SerialPortManager()
        // Listeners are attached before openSerialPort so the open result reaches onSuccess or
        // onFail.
        serialPortListener(this)
        mSerialPortManager.openSerialPort(File("/dev/ttyS4"), 115200)
    }

    /**
     * 串口监听
     */
    fun serialPortListener(context: Context){
        // 设置串口监听
        mSerialPortManager.setOnOpenSerialPortListener(object : OnOpenSerialPortListener {
            override fun onSuccess(device: File) {
                Log.e("zzkong", "Service打开成功了: ")
            }

            override fun onFail(device: File, status: OnOpenSerialPortListener.Status) {
                Log.e("zzkong", "Service打开失败了: ")
            }
        })

        // 设置串口数据监听
        mSerialPortManager.setOnSerialPortDataListener(object : OnSerialPortDataListener {
            override fun onDataReceived(bytes: ByteArray?) {
                // Each received chunk is compared whole, decoded with the default charset, so a
                // code split across two reads or merged with another matches no branch.
                Log.e("zzkong", "Service接收的信息: " + String(bytes!!))
                if(String(bytes) == "111"){
                    mSerialPortManager.sendBytes("112".toByteArray())
                }else if (String(bytes) == "110"){
                    val intent = Intent(context, AssessActivity::class.java)
                    // A Service has no activity task of its own, so starting an activity from it
                    // requires NEW_TASK.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                }else if (String(bytes) == "120"){
                    // 不做处理
                }else if (String(bytes) == "150"){
                    EventBus.getDefault().post(EventBean.ExitPage("150")) // 发送信息让其它页面销毁
                }
            }

            override fun onDataSent(bytes: ByteArray?) {
            }
        })
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun Event(sendData: EventBean.SendData) {
        // Runs on the main thread and writes the string's default-charset bytes unchanged, e.g.
        // "5" from ScoreActivity or the Base64 signature text.
        mSerialPortManager.sendBytes(sendData.string.toByteArray())
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        // Unregistering first keeps SendData from arriving after the port is closed.
        mSerialPortManager.closeSerialPort()
    }
}
