/*
 * Downloads the Pinterest RSS feed for each search, restores its escaped HTML markup and parses
 * the items into SocialPost objects for the listener. request builds the feed path for each search
 * and fetches it with ApiRequest. The unescaped response is then parsed on a new thread by
 * parseXml, which collects the child tag texts and image src of each item into a map for
 * SocialPost.fromPinterest.
 */
package com.teldelor.demo.models.social

import android.util.Log
import com.teldelor.demo.tools.AppDelegate
import com.teldelor.demo.tools.request.ApiError
import com.teldelor.demo.tools.request.ApiRequest
import com.teldelor.demo.tools.request.ResponseListener
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory
import java.io.IOException
import java.io.StringReader

class Pinterest(json: JSONObject) : SocialSearch(json, "pinterest") {

	override fun request() {
		for (search in searches) {
			// The configured URL is used before BASE_URL, and the search replaces the FORMAT
			// marker, so a search "abc" appends "/abc/feed.rss".
			val path = (AppDelegate.instance.commonSettings.pinterestUrl ?: BASE_URL) + FORMAT_URL.replace(FORMAT, search)
			ApiRequest().doGetRequestSimple(path, object : ResponseListener<String> {
				override fun onResponse(response: String?, error: ApiError?) {
					// A failed or empty fetch is only logged, and the listener hears nothing for
					// that search.
					if (error != null || response == null) {
						Log.e(TAG, "$error")
						return
					}

					// Unescape the HTML markup embedded in the feed before parsing
					val correct = response
						.replace("&gt;&lt;/a&gt;&lt;/p&gt;&lt;p&gt;", "/></a></p><p>")
						.replace("&lt;p&gt;&lt;a ", "<p><a ")
						.replace("&lt;p&gt;", "<p>")
						.replace("&lt;/p&gt;", "</p>")
						.replace("&lt;a&gt;", "<a>")
						.replace("&lt;/a&gt;", "</a>")
						.replace("&gt;&lt;img", "><img")

					// Parsing runs off the callback's thread, and the listener is called from that
					// new thread once per successful search.
					Thread(Runnable { listener?.callBack(parseXml(correct), null) }).start()
				}
			})
		}
	}

	internal fun parseXml(xml: String): ArrayList<SocialPost> {
		Log.d(TAG, xml)
		val posts = ArrayList<SocialPost>()

		// On a parse or read error the loop stops, and the posts finished before it are still
		// returned.
		try {
			val factory = XmlPullParserFactory.newInstance()
			factory.isNamespaceAware = true
			val xpp = factory.newPullParser()

			xpp.setInput(StringReader(xml))
			var eventType = xpp.eventType
			// Null outside an item, so tags such as the channel title are ignored until an item
			// opens.
			var post: HashMap<String, String?>? = null
			var str = ""

			while (eventType != XmlPullParser.END_DOCUMENT) {
				when {
					eventType == XmlPullParser.START_DOCUMENT -> Log.d(TAG, "start document")
					eventType == XmlPullParser.START_TAG -> {
						Log.d(TAG, "tag start: " + xpp.name)
						when (xpp.name) {
							null -> {
							}
							TAG_ITEM -> post = HashMap()
							TAG_IMG -> post?.apply { put(TAG_IMG, xpp.getAttributeValue(null, "src")) }
							else -> {
							}
						}
						// Text is reset at every start tag, so <title>A</title> stores "A".
						str = ""
					}
					eventType == XmlPullParser.END_TAG -> {
						Log.d(TAG, "tag end: " + xpp.name)
						when (xpp.name) {
							TAG_ITEM -> {
								// Each closed item yields one post from whatever keys its map has
								// gathered, even if some tags are missing.
								posts.add(SocialPost.fromPinterest(post)); post = null
							}
							// The img, closed by the unescape, keeps its src.
							TAG_IMG -> {
							}
							// An end tag keeps the text of its last inner tag, so the description
							// <p><a><img/></a></p><p>B</p> stores "B".
							else -> post?.apply { put(xpp.name, str) }
						}
					}
					eventType == XmlPullParser.TEXT -> {
						Log.d(TAG, "text: " + xpp.text)
						// Text pieces add up until the next start tag resets them.
						str += xpp.text
					}
					else -> Log.d(TAG, "else: " + xpp.text)
				}

				eventType = xpp.next()
				Log.d(TAG, "next event type: $eventType")
			}
		} catch (e: XmlPullParserException) {
			e.printStackTrace()
			Log.e(TAG, "", e)
		} catch (e: IOException) {
			e.printStackTrace()
			Log.e(TAG, "", e)
		}

		return posts
	}

	companion object {
		const val TAG = "Pinterest"
		private const val TAG_ITEM = "item"

		const val TAG_TITLE = "title"
		const val TAG_LINK = "link"
		const val TAG_GUID = "guid"
		const val TAG_DESCRIPTION = "description"
		const val TAG_IMG = "img"
		const val TAG_DATE = "pubDate"

		private const val FORMAT = "%@"
		private const val BASE_URL = "https://www.pinterest.com"
		private const val FORMAT_URL = "/$FORMAT/feed.rss"
	}
}
