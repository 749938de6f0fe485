package com.bravatro.delivery

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test

/**
 * The app's start (README): the stand-in server on 127.0.0.1, the keystore stand-in, then the real
 * BandiApplication and MainActivity under Robolectric; prints the first screen's texts and saves a
 * picture of it as target/start-screen.png. Run alone: mvn -q test -Dtest=StartBandi
 */
class StartBandi : AppTest() {
    @Test
    fun start_app() {
        start()
        awaitText("Entrar con una cuenta real")
        println("Delivery server: ${server.baseUrl}")
        println("First screen: ${texts()}")
        val decor = activity.window.decorView
        val picture = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(picture))
        val file = File("target", "start-screen.png")
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture: ${file.absolutePath}")
    }
}
