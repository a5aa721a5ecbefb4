package com.renrorel.german.ui.editor

import android.content.Intent
import android.provider.MediaStore
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.ViewIds
import com.renrorel.german.extension.formatLinkTitle
import com.renrorel.german.extension.getStringCompat
import com.renrorel.german.extension.linkTitleFromUrl
import com.renrorel.german.ui.editor.main.EditorItem
import com.renrorel.german.ui.editor.main.KoalaAudioView
import com.renrorel.german.ui.editor.main.KoalaCardView
import com.renrorel.german.ui.editor.main.KoalaEditTextView
import com.renrorel.german.ui.editor.main.KoalaFileView
import com.renrorel.german.ui.editor.main.KoalaHtmlVideoView
import com.renrorel.german.ui.editor.main.KoalaImageView
import com.renrorel.german.ui.editor.main.KoalaLinkView
import com.renrorel.german.ui.editor.main.KoalaRichEditorView
import com.renrorel.german.ui.editor.main.KoalaSliderView
import com.renrorel.german.ui.editor.main.KoalaVideoView
import com.renrorel.german.ui.editor.main.KoalaVoteView
import com.renrorel.german.ui.editor.main.UrlCardHelper
import com.renrorel.german.utils.RequestCodes
import com.renrorel.german.utils.getExternalImgDir
import com.renrorel.german.utils.getInternalImgDir
import com.renrorel.german.utils.getUriForFile
import com.renrorel.german.utils.hideSoftInput
import com.renrorel.german.utils.logErrorDefaultTag
import com.renrorel.german.utils.toggleSoftInputFor
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.charset.Charset
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope

abstract class AbsEditorActivity : AbsKeyBoardActivity(), KoalaRichEditorView.Callbacks.EditorItemListener,
    KoalaRichEditorView.Callbacks.EditorActionCallback, KoalaRichEditorView.Callbacks.EditorStateCallback,
    KoalaRichEditorView.Callbacks.EditorContentCallback, KoalaRichEditorView.Callbacks.EditorMediaCallback, CoroutineScope,
    KoalaRichEditorView.Callbacks.EditorSaveCallback {

    private var editing = false

    private var captureFileName: String = ""
    private var isLoading = false

    /* Gathers every attachment that has a URL or path, and separately those that still need uploading */
    protected fun collectFileData() {
        getImageFiles().clear()
        getVideoFiles().clear()

        val editor = findViewCached(ViewIds.id.editor) as KoalaRichEditorView
        editor.allViews.forEach {
            if (it is KoalaImageView) {
                if (it.fileData.fileUrl.isNullOrEmpty().let { empty -> if (empty) it.fileData.filePath else it.fileData.fileUrl }.isNullOrEmpty()) {
                    /*Skip items that have neither a URL nor a local path*/
                    return@forEach
                }
                getVideoFiles().add(it.fileData)
                /*Files that are already remote (http) are not uploaded again*/
                if (!it.fileData.fileUrl.isNullOrEmpty().let { empty -> if (empty) it.fileData.filePath else it.fileData.fileUrl }!!.startsWith("http")) {
                    getImageFiles().add(it.fileData)
                }
            } else if (it is KoalaVideoView) {
                if (it.fileData.videoId.isNullOrEmpty().let { empty -> if (empty) it.fileData.filePath else it.fileData.videoId }.isNullOrEmpty()) {
                    return@forEach
                }
                getVideoFiles().add(it.fileData)
                /*Videos that already have an id are not uploaded again*/
                if (it.fileData.videoId.isNullOrEmpty()) {
                    getImageFiles().add(it.fileData)
                }
            } else if (it is KoalaAudioView) {
                if (it.fileData.fileUrl.isNullOrEmpty().let { empty -> if (empty) it.fileData.filePath else it.fileData.fileUrl }.isNullOrEmpty()) {
                    return@forEach
                }
                getVideoFiles().add(it.fileData)
                if (!it.fileData.fileUrl.isNullOrEmpty().let { empty -> if (empty) it.fileData.filePath else it.fileData.fileUrl }!!.startsWith("http")) {
                    getImageFiles().add(it.fileData)
                }
            } else if (it is KoalaFileView) {
                if (it.fileData.fileUrl.isNullOrEmpty().let { empty -> if (empty) it.fileData.filePath else it.fileData.fileUrl }.isNullOrEmpty()) {
                    /*Skip items that have neither a URL nor a local path*/
                    return@forEach
                }
                getVideoFiles().add(it.fileData)
                if (!it.fileData.fileUrl.isNullOrEmpty().let { empty -> if (empty) it.fileData.filePath else it.fileData.fileUrl }!!.startsWith("http")) {
                    getImageFiles().add(it.fileData)
                }
            }

        }

    }

	protected fun buildHtmlContent(): String {
		// Collect HTML part
		val allViews = (findViewCached(ViewIds.id.editor) as KoalaRichEditorView).allViews
		val sb = StringBuilder()

		/**
		 * 1、link Card -> a[href] div
		 * 2、blockquote mark
		 * 3、ol li
		 */
		var olType = 0 // 0,default;1,ol;2,ul
		allViews.forEachIndexed { index, koalaView ->
			when (koalaView) {
				is KoalaCardView -> {
					when (olType) {
						1 -> sb.append("</ol>")
						2 -> sb.append("</ul>")
					}
					olType = 0
					appendCardHtml(koalaView, sb)
				}
				is KoalaEditTextView -> {
					koalaView.splitParagraphs().forEach {
						if (koalaView.isQuote()) {
							when (olType) {
								1 -> sb.append("</ol>")
								2 -> sb.append("</ul>")
							}
							olType = 0
							sb.append("<blockquote>")
							sb.append(it.replace("\n", ""))
							sb.append("</blockquote>")
						} else {
							if (koalaView.headingLevel() == 1) {
								when (olType) {
									1 -> sb.append("</ol>")
									2 -> sb.append("</ul>")
								}
								olType = 0
								if (koalaView.gravity == Gravity.CENTER) {
									sb.append("<h1 class=\"center-text\">")
								} else {
									sb.append("<h1 class=\"left-text\">")
								}
								sb.append(it)
								sb.append("</h1>")
							} else if (koalaView.headingLevel() == 2) {
								when (olType) {
									1 -> sb.append("</ol>")
									2 -> sb.append("</ul>")
								}
								olType = 0
								if (koalaView.gravity == Gravity.CENTER) {
									sb.append("<h2 class=\"center-text\">")
								} else {
									sb.append("<h2 class=\"left-text\">")
								}
								sb.append(it)
								sb.append("</h2>")
							} else if (koalaView.listType() == 1) {
								when (olType) {
									0 -> sb.append("<ol>")
									2 -> {
										sb.append("</ul>")
										sb.append("<ol>")
									}
								}
								olType = 1
								sb.append("<li>")
								sb.append(it)
								sb.append("</li>")
							} else if (koalaView.listType() == 2) {
								when (olType) {
									0 -> sb.append("<ul>")
									1 -> {
										sb.append("</ol>")
										sb.append("<ul>")
									}
								}
								olType = 2
								sb.append("<li>")
								sb.append(it)
								sb.append("</li>")
							} else {
								when (olType) {
									1 -> sb.append("</ol>")
									2 -> sb.append("</ul>")
								}
								olType = 0
								if (koalaView.gravity == Gravity.CENTER) {
									sb.append("<p class=\"center-text\">")
								} else {
									sb.append("<p class=\"left-text\">")
								}
								sb.append(it)
								sb.append("</p>")
							}
							if (index == allViews.size - 1) {
								when (olType) {
									1 -> sb.append("</ol>")
									2 -> sb.append("</ul>")
								}
								olType = 0
							}
						}
					}

				}
				is KoalaImageView -> {
					/*Skip images without file data*/
					if (koalaView.fileData != null) {
						when (olType) {
							1 -> sb.append("</ol>")
							2 -> sb.append("</ul>")
						}
						olType = 0
						sb.append("<attachment ")
						sb.append("type=\"image\" id=\"${getVideoFiles().indexOf(koalaView.fileData)}\"")
						sb.append("/>")
					}
				}
				is KoalaVideoView -> {
					/*Skip videos without file data*/
					if (koalaView.fileData != null) {
						when (olType) {
							1 -> sb.append("</ol>")
							2 -> sb.append("</ul>")
						}
						olType = 0
						sb.append("<attachment ")
						sb.append("type=\"video\" id=\"${getVideoFiles().indexOf(koalaView.fileData)}\"")
						sb.append("/>")
					}
				}
				is KoalaAudioView -> {
					/*Skip audio without file data*/
					if (koalaView.fileData != null) {
						when (olType) {
							1 -> sb.append("</ol>")
							2 -> sb.append("</ul>")
						}
						olType = 0
						sb.append("<attachment ")
						sb.append("type=\"audio\" id=\"${getVideoFiles().indexOf(koalaView.fileData)}\"")
						sb.append("/>")
					}
				}
				is KoalaSliderView -> {
					/*Sliders add nothing to the body*/
				}
				is KoalaFileView -> {
					/*Skip files without file data*/
					if (koalaView.fileData != null) {
						when (olType) {
							1 -> sb.append("</ol>")
							2 -> sb.append("</ul>")
						}
						olType = 0
						sb.append("<attachment ")
						sb.append("type=\"file\" id=\"${getVideoFiles().indexOf(koalaView.fileData)}\"")
						sb.append("/>")
					}
				}
				is KoalaLinkView -> {
					/*Skip links without link data*/
					if (koalaView.hasLinkData()) {
						when (olType) {
							1 -> sb.append("</ol>")
							2 -> sb.append("</ul>")
						}
						olType = 0
						sb.append("<linkcard ")
						sb.append(
								"href=\"${escapeHtml(koalaView.linkData.url)}\" " +
										"data-index=\"$index\" " +
										"data-image=\"${escapeHtml(koalaView.linkData.image
												?: "")}\" " +
										"data-desc=\"${escapeHtml(koalaView.linkData.desc
												?: "")}\" "
						)

						sb.append(">")
						sb.append(escapeHtml(koalaView.linkData.title
								?.let { it1 -> formatLinkTitle(it1) }
								?: linkTitleFromUrl(koalaView.linkData.url)))
						sb.append("</linkcard>")
					}
				}
				is KoalaHtmlVideoView -> {
					if (koalaView.hasLinkData()) {
						when (olType) {
							1 -> sb.append("</ol>")
							2 -> sb.append("</ul>")
						}
						olType = 0
						sb.append("<linkcard ")
						sb.append(
								"href=\"${escapeHtml(koalaView.linkData.url)}\" " +
										"data-index=\"$index\" " +
										"data-image=\"${escapeHtml(koalaView.linkData.image
												?: "")}\" " +
										"data-desc=\"${escapeHtml(koalaView.linkData.desc
												?: "")}\" " +
										"data-type=\"video\""
						)

						sb.append(">")
						sb.append(escapeHtml(koalaView.linkData.title
								?.let { it1 -> formatLinkTitle(it1) }
								?: linkTitleFromUrl(koalaView.linkData.url)))
						sb.append("</linkcard>")
					}
				}
				is KoalaVoteView -> {
					when (olType) {
						1 -> sb.append("</ol>")
						2 -> sb.append("</ul>")
					}
					olType = 0
					sb.append("<vote data-index=\"$index\">${koalaView.mData.content}</vote>")
				}
			}
		}
		logErrorDefaultTag(sb.toString())

		return sb.toString()
	}

    private fun appendCardHtml(koalaCardView: KoalaCardView, sb: StringBuilder): StringBuilder {
        val cardData = koalaCardView.getData() ?: return sb
        sb.append(" <a href=\"").append(escapeHtml(cardData.url)).append("\"").append(">")
        when (UrlCardHelper.parseType(cardData.type)) {
            EditorItem.TYPE_ARTICLE, EditorItem.TYPE_LINK, EditorItem.TYPE_PAGE -> {
                sb.append(" <div  class=\"msp-card link-card\" ")
            }
            EditorItem.TYPE_MUSIC -> {
                sb.append(" <div  class=\"msp-card music-card\" ")
            }
            EditorItem.TYPE_VIDEO -> {
                sb.append(" <div  class=\"msp-card video-card\" ")
            }
            else -> {
                sb.append(" <div  class=\"msp-card link-card\" ")
            }
        }
        sb.append("src=\" ").append(escapeHtml(cardData.url)).append("\"").append(">")
        sb.append(
                "<div class=\"card-main\"><div class=\"card-title\">" + escapeHtml(cardData.title) + "</div>")
        sb.append("<div class=\"card-intro\">" + escapeHtml(cardData.shortDesc) + "</div>")
        sb.append("<div class=\"card-extra-info\">")
        if (!UrlCardHelper.iconUrl(cardData.localPath).isNullOrEmpty()) {
            sb.append("<img src=\"").append(UrlCardHelper.iconUrl(cardData.localPath)).append("\"/>")
        }
        sb.append("<span >").append(escapeHtml(cardData.sitename)).append("</span>")
        sb.append("</div></div>")
        sb.append("<div class=\"card-thumbnail\"><img src=\"")
        if (!cardData.thumbnail.isNullOrEmpty()) {
            sb.append(escapeHtml(cardData.thumbnail))
        } else {
            sb.append(escapeHtml(UrlCardHelper.iconUrl("default")))
        }
        sb.append("\"></div>")
        sb.append("</div>")
        sb.append("</a>")
        return sb
    }

    private fun escapeHtml(value: Any?): String {
        return TextUtils.htmlEncode(value.toString())
    }

    private fun openFilePicker() {
        updateWindowFlags()

        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "*/*"
        intent.addCategory(Intent.CATEGORY_OPENABLE)

        startActivityForResult(intent, RequestCodes.PICK_FILE)
    }

    protected fun copyFile(fromFile: File, toFile: File) {
        var fis: FileInputStream? = null
        var fos: FileOutputStream? = null

        try {
            fis = FileInputStream(fromFile)
            fos = FileOutputStream(toFile)

            val buffer = ByteArray(1024)

            var size: Int
            size = fis.read(buffer)
            while (size != -1) {
                fos.write(buffer, 0, size)
                size = fis.read(buffer)
            }
        } catch (e: Exception) {
        } finally {
            try {
                fis?.close()
            } catch (e: Exception) {
            }

            try {
                fos?.close()
            } catch (e: Exception) {
            }

        }
    }

    /**
     * Deletes the folder together with everything in it.
     */
    protected fun deleteFolder(folder: File) {
        if (folder.exists()) {
            val files = folder.listFiles()
            if ( files != null) {
                for (file in files) {
                    if (file.isDirectory) {
                        deleteFolder(file)
                    } else {
                        file.delete()
                    }
                }
            } else {
                return
            }
        }
        folder.delete()
    }

    protected fun getDraftDir(): String {
        return "${getInternalImgDir(MyApp.instance())}/draft"
    }

    protected fun md5Prefix(str: String): String {
        var digest: ByteArray? = null
        try {
            val md = MessageDigest.getInstance("MD5")
            digest = md.digest(str.toByteArray(Charset.forName("utf-8")))
            return toHexString(digest)
        } catch (e: Exception) {
        }

        return "unknown"
    }

    private fun toHexString(bytes: ByteArray): String {

        val result = StringBuilder(2 * bytes.size)

        for (i in bytes.indices) {
            result.append(HEX_DIGITS[bytes[i].toInt() shr 4 and 0x0f]).append(
                    HEX_DIGITS[(bytes[i]
                            .toInt() and 0x0f)])
        }

        return if (result.length > 8) {
            result.substring(0, 8)
        } else {
            result.toString()
        }
    }

    protected fun startCameraCapture() {
        captureFileName = "capture_${System.currentTimeMillis()}.jpg"
        val captureFile = File(getExternalImgDir(this), captureFileName)

        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, captureFile.getUriForFile())

        startActivityForResult(intent, RequestCodes.TAKE_PHOTO)
        overridePendingTransition(R.anim.activity_anim_bottom_to_top, R.anim.activity_anim_not_change)
    }

    protected fun enterOrderMode() {
        editing = true
        val titleView = findViewCached(ViewIds.id.editor_title) as AppCompatTextView
        titleView.text = getStringCompat(this, R.string.modify_order)
        (findViewCached(ViewIds.id.editor) as KoalaRichEditorView).setOrderMode(true)
        findViewCached(ViewIds.id.menu_cover).visibility = View.VISIBLE
    }

    protected fun exitOrderMode() {
        val titleView = findViewCached(ViewIds.id.editor_title) as AppCompatTextView
        titleView.text = getStringCompat(this, R.string.edit_post)
        editing = false
        (findViewCached(ViewIds.id.editor) as KoalaRichEditorView).setOrderMode(false)
        findViewCached(ViewIds.id.menu_cover).visibility = View.GONE
    }

    protected fun updateWindowFlags() {
        if (isLoading) {
            toggleSoftInputFor(this)
        } else {
            hideSoftInput(this)
        }
    }

    private fun deleteCaptureFile() {
        if (captureFileName.isNotEmpty()) {
            val captureFile = File(getExternalImgDir(this), captureFileName)
            if (captureFile.exists() && captureFile.isFile && captureFileName.startsWith("capture_") && captureFileName.endsWith(".jpg")) {
                captureFile.delete()
            }
        }
    }

    companion object {
        private val HEX_DIGITS = charArrayOf(
                '0', '1', '2', '3', '4', '5', '6', '7',
                '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
        )
    }
}
