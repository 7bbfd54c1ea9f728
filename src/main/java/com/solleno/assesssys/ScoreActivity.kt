/*
 * Shows three rating buttons. A tap resets all three like-buttons, marks the tapped one, sends
 * "1", "3" or "5" through EventBus to PortService for the serial port, and starts the delayed
 * return to MainActivity. onStart sends "124" each time the page becomes visible.
 */
package com.solleno.assesssys

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.solleno.assesssys.bean.EventBean
import kotlin.concurrent.thread
import kotlinx.android.synthetic.main.activity_score.*
import org.greenrobot.eventbus.EventBus

class ScoreActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_score)
        firstBtn.setOnClickListener{
            // clean turns off every liked button, then this onClick turns the tapped one on, so
            // only one stays liked even when the same button is tapped twice.
            clean()
            buttonOne.onClick(buttonOne)
            EventBus.getDefault().post(EventBean.SendData("1"))
            start()

        }
        secondBtn.setOnClickListener {
            clean()
            buttonTwo.onClick(buttonTwo)
            EventBus.getDefault().post(EventBean.SendData("3"))
            start()

        }
        thirdBtn.setOnClickListener {
            clean()
            buttonThree.onClick(buttonThree)
            EventBus.getDefault().post(EventBean.SendData("5"))
            start()

        }
    }

    override fun onStart() {
        super.onStart()
        EventBus.getDefault().post(EventBean.SendData("124"))
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * 开启线程，并返回主页面
     */
    fun start(){
        // After 2.5 s, MainActivity is opened and this page is closed. Every tap starts a new
        // timer; only the first to end does so.
        thread {
            Thread.sleep(2500) // 休眠 2.5 秒
            runOnUiThread {
                // Leaves without acting once the page is already finishing.
                if (isFinishing) return@runOnUiThread
                val intent = Intent(this@ScoreActivity,MainActivity::class.java)
                startActivity(intent)
                finish()
            }
        }
    }

    /**
     * 检查按钮状态，并复位
     */
    fun clean(){
        // Each liked button is switched off through its own onClick, the same toggle a tap uses.
        if (buttonOne.isLiked){
            buttonOne.onClick(buttonOne)
        }
        if (buttonTwo.isLiked){
            buttonTwo.onClick(buttonTwo)
        }
        if (buttonThree.isLiked){
            buttonThree.onClick(buttonThree)
        }
    }

}
