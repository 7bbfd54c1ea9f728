/*
 * Home page that starts PortService, opens ScoreActivity from scoreBtn and finishes when an
 * EventBean.ExitApp is posted. It is registered on the default EventBus from the start of onCreate
 * until onDestroy, so exit events reach it whenever it exists.
 */
package com.solleno.assesssys

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.solleno.assesssys.bean.EventBean
import kotlinx.android.synthetic.main.activity_main.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 主页面：启动串口服务，打开评分页面
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(this) // 注册eventBus
        setContentView(R.layout.activity_main)
        // Starting a service that is already running only delivers another start command, so a
        // recreated page does not make a second PortService.
        startService(Intent(this, PortService::class.java))
        scoreBtn.setOnClickListener {
            startActivity(Intent(this, ScoreActivity::class.java))
        }
    }

    /**
     * Posted by AssessActivity after it closes; the service keeps listening.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun Event(exitApp: EventBean.ExitApp) {
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }
}
