/*
 * Holds a list of recognized sentences together with the font, colour, stroke, position and scale
 * used to show them over a video. Parcelize lets it be passed between Android components, and
 * JsonClass lets Moshi read and write it as JSON.
 */
package com.dorrerix.teleprompter.ui.video.entity

import android.os.Parcelable

import com.squareup.moshi.JsonClass
import com.dorrerix.teleprompter.manager.recognize.individual.SentenceEntry

import kotlinx.parcelize.Parcelize

/**
 * Every property has a default, so a JSON object that lacks some keys still yields a complete
 * instance.
 */
@JsonClass(generateAdapter = true)
@Parcelize
data class SubtitleEntity(var subtitles: List<SentenceEntry> = emptyList(),
                          var fontSize:Int = 30, //文本尺寸
                          var fontColor:String ="white", //文本颜色
                          var positionX:Int = 100, //文本左上角在视频中的横坐标
                          var positionY:Int = 100, //文本左上角在视频中的纵左标
                          var strokeColor: String ="black", //描边颜色
                          var strokeWidth: Int =3,//描边宽度
                          var oriPositionX:Float = 100F, //文本左上角在视频中的初始横坐标
                          var oriPpositionY: Float = 100F, //文本左上角在视频中的纵初始左标
                          var oriVideoPath:String="",  //原始视频的路径
                          var scale: Float = 1F //视频缩放比例
):Parcelable
