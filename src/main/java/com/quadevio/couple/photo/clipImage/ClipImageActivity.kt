/*
 * Crops the image whose file path arrives in EXTRA_PATH, and passes EXTRA_SCALE to the layout's
 * setHeightWidthScale, with 1.0 when that extra is absent. Cancel finishes with no result set.
 * Rollback calls rollBack with the same scale. OK clips the bitmap and writes it back over the
 * source file. It then returns RESULT_OK with no data, so the caller reads the cropped image from
 * the path it sent.
 */
package com.quadevio.couple.photo.clipImage

import android.app.Activity
import android.graphics.BitmapFactory
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.dorrerix.photopicker.R
import id.zelory.compressor.saveBitmap
import java.io.File

class ClipImageActivity :  AppCompatActivity() {
    companion object {
        const val EXTRA_PATH = "extra_path";
        const val EXTRA_SCALE = "extra_scale";
    }

    /**
     * Read lazily from the launching intent; it is null when the extra is missing.
     */
    private val mImagePath: String? by lazy {
        intent.getStringExtra(EXTRA_PATH)
    }

    private val mImageScale: Double by lazy {
        intent.getDoubleExtra(EXTRA_SCALE, 1.0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_crop_image)
        val layout = findViewById<ClipImageLayout>(R.id.clipImageLayout)
        layout.setHeightWidthScale(mImageScale)
        layout.setImageBitmap(BitmapFactory.decodeFile(mImagePath))
        findViewById<TextView>(R.id.cancelBtn).setOnClickListener { finish() }
        findViewById<TextView>(R.id.rollback).setOnClickListener { findViewById<ClipImageLayout>(R.id.clipImageLayout).rollBack(mImageScale.toFloat()) }
        findViewById<TextView>(R.id.okBtn).setOnClickListener {
            val bitmap = findViewById<ClipImageLayout>(R.id.clipImageLayout).clip()
            // The crop replaces the original file, which is why the result carries no extras.
            saveBitmap(bitmap, File(mImagePath))
            setResult(Activity.RESULT_OK)
            finish()
        }}
}
