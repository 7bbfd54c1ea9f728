/*
 * Captures a handwritten signature on linePathView and, on submit, saves it as a PNG, shrinks it,
 * encodes it as Base64 JPEG and posts the text as SendData on EventBus. PortService picks up that
 * SendData and writes it to the serial port. After a successful save the page closes 1.5 s later
 * and posts ExitApp. It also closes and posts ExitApp when ExitPage arrives, which it can receive
 * only between registering in onCreate and unregistering in onDestroy. The submit button's look
 * follows whether the pad holds a stroke, through the callback set in initPathView.
 */
package com.solleno.assesssys

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.os.Bundle
import android.util.Base64
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.solleno.assesssys.bean.EventBean
import com.solleno.assesssys.views.LinePathView
import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlin.concurrent.thread
import kotlinx.android.synthetic.main.activity_assess.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class AssessActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(this) // 注册eventBus
        setContentView(R.layout.activity_assess)
        initPathView()
        // 清空
        cleanBtn.setOnClickListener {
            // Restores the same white background, width 10 and red pen that initPathView sets, so
            // a cleared pad draws like a fresh one.
            linePathView.clear()
            linePathView.setBackColor(Color.WHITE)
            linePathView.paintWidth = 10
            linePathView.penColor = Color.RED
        }
        // 提交
        submitBtn.setOnClickListener {
            // touched comes from the view; with no stroke nothing is saved and a toast asks for a
            // signature instead.
            if (linePathView.touched) {
                    try {
                        //保存图片到本地
                        val picName = getTime() + ".png"
                        // save reports the written path through the Autograph callback, so
                        // everything that depends on the file runs inside onSuccess rather than
                        // after this call returns.
                        linePathView.save(picName, true, 5, object : LinePathView.Autograph {
                            override fun onSuccess(filePath: String?) {
                                Toast.makeText(this@AssessActivity, "签名保存成功~", Toast.LENGTH_SHORT).show()
                                // The saved file is decoded, passed through Utils.compressImage,
                                // then scaled by 0.2 per side, so a 1000×500 image becomes 200×100
                                // before being JPEG-encoded at quality 30 and turned into Base64.
                                val thumbBitmap = Utils.compressImage(BitmapFactory.decodeFile(filePath))
                                val bitmapBase64 = bitmapToBase64(getScaleBitmap(thumbBitmap, 0.2f))
                                bitmap2Bytes(thumbBitmap!!)
                                // PortService's SendData subscriber writes this string's bytes to
                                // the serial port.
                                EventBus.getDefault().post(EventBean.SendData(bitmapBase64!!))
                                // 开启新线程
                                thread {
                                    Thread.sleep(1500) // 休眠 1.5 秒
                                    runOnUiThread {
                                        finish()
                                        EventBus.getDefault().post(EventBean.ExitApp("exit")) // 发送退出消息
                                    }
                                }
                                // The pad is reset at once, before the delayed finish runs.
                                linePathView.clear()
                                linePathView.backColor = Color.WHITE
                                linePathView.paintWidth = 10
                                linePathView.penColor = Color.RED
                            }
                        })
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
            } else {
                Toast.makeText(this@AssessActivity, "您没有签名~", Toast.LENGTH_SHORT).show()
            }
        }

    }

    /**
     * Runs on the main thread when ExitPage is posted, which PortService does on receiving "150";
     * it ends the page the same way a successful submit does.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun Event(exitPage: EventBean.ExitPage) {
        finish()
        EventBus.getDefault().post(EventBean.ExitApp("exit")) // 发送退出消息
    }

    override fun onStart() {
        super.onStart()
        // Runs each time the page becomes visible, so "114" goes out through PortService on every
        // return to this page.
        EventBus.getDefault().post(EventBean.SendData("114"))
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the register call in onCreate so the bus keeps no reference to the destroyed
        // activity.
        EventBus.getDefault().unregister(this)
    }

    /**
     * 初始化画笔
     */
    fun initPathView(){
        linePathView.setBackColor(Color.WHITE)
        linePathView.paintWidth = 10
        linePathView.penColor = Color.RED

        // Sets the submit button's background to btn_select while the pad has a path and to
        // hui_btn when it has none.
        linePathView.setTouchedCallBack(object : LinePathView.TouchedCallBack {
            override fun onHavePath() {
                submitBtn.setBackgroundResource(R.drawable.btn_select)
            }

            override fun onNotHavePath() {
                submitBtn.setBackgroundResource(R.drawable.hui_btn)
            }
        })
    }

    /**
     * 获得系统时间
     */
    fun getTime(): String{
        // Milliseconds since the epoch, as plain decimal digits.
        return System.currentTimeMillis().toString()
    }

    /**
     * Bitmap转byte[]
     */
    fun bitmap2Bytes(bitmap:Bitmap):ByteArray{
        val byteArrOutStream = ByteArrayOutputStream()
        // JPEG at quality 60, built entirely in memory.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 60, byteArrOutStream)
        return byteArrOutStream.toByteArray()
    }

    /**
     * bitmap转base64
     */
    fun bitmapToBase64(bitmap: Bitmap?): String? {
        // Stays null when bitmap is null or compress throws; otherwise it holds Base64.DEFAULT
        // output, which wraps lines every 76 characters and ends with a newline.
        var result: String? = null
        var baos: ByteArrayOutputStream? = null
        try {
            if (bitmap != null) {
                baos = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.JPEG, 30, baos)
                baos.flush()
                baos.close()
                val bitmapBytes = baos.toByteArray()
                result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            try {
                if (baos != null) {
                    baos.flush()
                    baos.close()
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
        return result
    }

    /**
     * 截取scale
     *
     * @param bmp bitmap
     * @param scale 缩放比
     * @return 返回缩放后的bitmap
     */
    fun getScaleBitmap(bmp: Bitmap?, scale: Float): Bitmap? {
        // Null in gives null out.
        if (bmp == null) {
            return null
        }
        val width = bmp.width
        val height = bmp.height
        val matrix = Matrix()
        // The same factor applies to both axes; 0.2 on 1000×500 gives 200×100.
        matrix.postScale(scale, scale) // 长和宽放大缩小的比例
        var resizeBmp: Bitmap? = null
        try {
            // Throws IllegalArgumentException when a scaled side rounds to 0, e.g. width 2 × 0.2 =
            // 0.4; null is then returned.
            resizeBmp = Bitmap.createBitmap(bmp, 0, 0, width, height, matrix, false)
        } catch (e: IllegalArgumentException) {
            // 缩放失败时返回 null
        }

        return resizeBmp
    }

    /**
     * base64转bitmap
     */
    fun base64ToBitmap(base64Data: String): Bitmap {
        // DEFAULT decoding accepts the line breaks that bitmapToBase64 inserts.
        val bytes = Base64.decode(base64Data, Base64.DEFAULT)
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }
}
