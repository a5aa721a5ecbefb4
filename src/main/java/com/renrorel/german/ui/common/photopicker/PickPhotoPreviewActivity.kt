/*
 * A full-screen preview that pages through the photos of one folder, shows the current photo's
 * select state and a confirm button, and offers an "original picture" checkbox that displays the
 * photo's file size. Launcher.start passes the start path, folder name and original flag in the
 * Intent, and onCreate reads them before onPageFinished wires the views and the ViewPager.
 * PreviewPagerAdapter reuses four PreImage views by position modulo 4.
 * PageChangeListener.onPageSelected is the single refresh routine: it runs on page changes, on
 * checkbox toggles and on each PickPreviewEvent, in a coroutine on the activity's main-thread
 * scope that onDestroy cancels.
 */
package com.renrorel.german.ui.common.photopicker

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.appbar.AppBarLayout
import com.renrorel.german.KeyValueStore
import com.renrorel.german.R
import com.renrorel.german.extension.formatMegabytes
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.model.PhotoPreViewBean
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.common.photopicker.config.GlobalData
import com.renrorel.german.ui.common.photopicker.data.PhotoBean
import com.renrorel.german.ui.common.photopicker.event.PickPreviewEvent
import com.renrorel.german.ui.common.photopicker.helper.MediaPickHelper
import com.renrorel.german.ui.editor.EditorFileUtils
import com.renrorel.german.utils.logDebug
import com.renrorel.german.widget.PreImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import kotlin.coroutines.CoroutineContext

class PickPhotoPreviewActivity : AppBaseActivity(), CoroutineScope {
  /**
   * Read once when the activity is constructed and never reassigned, so every later count and
   * emptiness check uses this same list object.
   */
  private val selectedPaths: List<String> = MediaPickHelper.selectedPaths()
  // 图片地址
  private var currentPath: String? = null
  // 文件夹名称
  private var dirName: String? = null

  /**
   * Starts from the Intent flag, then follows the checkbox and is saved under "is_original_pic" on
   * every toggle.
   */
  private var originalPic = false

  /**
   * Main dispatcher plus job, so launched coroutines touch views on the UI thread and stop when
   * onDestroy cancels job; the getter runs only on use, after job is initialised.
   */
  override val coroutineContext: CoroutineContext get() = job + Dispatchers.Main

  private val job = Job()
  /**
   * Flipped by full(), which each PreImage receives as a callback in bindPhoto; pickPreviewEvent
   * flips it back when it is true.
   */
  private var needsRefresh: Boolean = false
  /**
   * Set by the adapter's setPrimaryItem, so it is the view of the page currently shown, or null
   * before the first layout.
   */
  private var currentView: PreImage? = null

  /**
   * Loaded on first access, which happens in onPageFinished; empty when the helper has no media or
   * no entry for dirName.
   */
  private val allImages: List<PhotoBean> by lazy { loadDirPhotos() }

  /**
   * Four views shared by all pages; positions 1, 5 and 9 all map to slot 1, so pages four apart
   * must never be attached together.
   */
  private val imageViews: List<PreImage> by lazy { createImageViews() }

  private val pageListener = PageChangeListener(this)

  companion object Launcher {
    // Does nothing when the fragment is detached; starting from the fragment sends the result to
    // that fragment with requestCode.
    fun start(fragment: Fragment, requestCode: Int, currentPath: String, dirName: String, originalPic: Boolean) {
      fragment.activity?.let {
        val intent = Intent(it, PickPhotoPreviewActivity::class.java)
        intent.putExtra(PhotoPickerRequestCodes.currentPathKey(), currentPath)
        intent.putExtra(PhotoPickerRequestCodes.dirNameKey(), dirName)
        intent.putExtra(PhotoPickerRequestCodes.originalPicKey(), originalPic)
        it.startActivityFromFragment(fragment, intent, requestCode)
        it.overridePendingTransition(R.anim.activity_anim_right_to_current, R.anim.activity_anim_not_change)
      }
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.pick_activty_preview_photo)
    currentPath = intent.getStringExtra(PhotoPickerRequestCodes.currentPathKey())
    dirName = intent.getStringExtra(PhotoPickerRequestCodes.dirNameKey())
    originalPic = intent.getBooleanExtra(PhotoPickerRequestCodes.originalPicKey(), false)
    // Lets content draw behind the status bar; on Lollipop and later the bar is also made fully
    // transparent.
    window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      window.statusBarColor = Color.TRANSPARENT
    }
    onPageFinished()
  }

  private fun onPageFinished() {
    // Without a current model none of the setup runs and the ViewPager gets no adapter.
    GlobalData.Store.currentModel()?.let { pickModel ->

      findViewById<AppCompatTextView>(R.id.sure).visibility = View.GONE
      findViewById<AppBarLayout>(R.id.appbar).setBackgroundColor(color(R.color.color_D90F0F0F))
      if (pickModel.showSourceCheck()) {
        findViewById<AppCompatCheckBox>(R.id.cbSource).visibility = View.VISIBLE
        findViewById<AppCompatTextView>(R.id.tvSourceLength).visibility = View.VISIBLE
      } else {
        findViewById<AppCompatCheckBox>(R.id.cbSource).visibility = View.GONE
        findViewById<AppCompatTextView>(R.id.tvSourceLength).visibility = View.GONE
      }
      findViewById<View>(R.id.viewBottomContain).setBackgroundColor(color(R.color.color_D90F0F0F))
      // The checked state is added first because an empty state set matches every state and would
      // hide any state added after it.
      val stateListDrawable = StateListDrawable()
      stateListDrawable.addState(intArrayOf(android.R.attr.state_checked), getSvgDrawable(this, R.drawable.ic_svg_photo_source_check))
      stateListDrawable.addState(intArrayOf(), getSvgDrawable(this, R.drawable.ic_svg_photo_source_uncheck))
      findViewById<AppCompatCheckBox>(R.id.cbSource).background = stateListDrawable

      // The wider tap area only flips the box, so the change listener below does the real work.
      findViewById<View>(R.id.viewCheckSource).setOnClickListener {
        findViewById<AppCompatCheckBox>(R.id.cbSource).isChecked = !findViewById<AppCompatCheckBox>(R.id.cbSource).isChecked
      }
      // Set before the listener is attached, so restoring the flag neither persists it nor
      // triggers a size measurement.
      findViewById<AppCompatCheckBox>(R.id.cbSource).isChecked = originalPic
      findViewById<AppCompatCheckBox>(R.id.cbSource).setOnCheckedChangeListener { _, isChecked ->
        originalPic = isChecked
        // Checking re-runs the page refresh, which measures the file and shows its size;
        // unchecking dims the controls when nothing is selected.
        if (isChecked) {
          // 显示原图
          pageListener.onPageSelected(findViewById<ViewPager>(R.id.viewPager).currentItem)
        } else {
          findViewById<AppCompatCheckBox>(R.id.cbSource).alpha = if (selectedPaths.isEmpty()) 0.4f else 1f
          findViewById<AppCompatTextView>(R.id.tvSourceLength).alpha = if (selectedPaths.isEmpty()) 0.4f else 1f
          findViewById<AppCompatTextView>(R.id.tvSourceLength).text = string(R.string.photo_source_no_check)
        }
        KeyValueStore.put("is_original_pic", originalPic)
      }

      findViewById<View>(R.id.viewAddClick).setOnClickListener { onAddClick() }
      findViewById<AppCompatImageView>(R.id.cancel).setOnClickListener { finish() }

      // Index stays 0 when the start path is not in the folder, so the first photo is shown.
      currentPath?.let { path ->
        if (allImages.isNotEmpty()) {
          var index = 0
          for ((c, bean) in allImages.withIndex()) {
            if (bean.path == path) {
              index = c
              break
            }
          }
          findViewById<ViewPager>(R.id.viewPager).run {
            adapter = PreviewPagerAdapter()
            currentItem = index
          }
          // Setting currentItem before the listener is attached does not notify it, so the first
          // page is refreshed by the explicit call below.
          findViewById<ViewPager>(R.id.viewPager).addOnPageChangeListener(pageListener)
          pageListener.onPageSelected(findViewById<ViewPager>(R.id.viewPager).currentItem)
        }
      }
    }
  }

  override fun onDestroy() {
    job.cancel()
    super.onDestroy()
  }

  private fun createImageViews(): List<PreImage> {
    val list = ArrayList<PreImage>()
    for (c in 1..4) {
      list.add(PreImage(this))
    }
    return list
  }

  /**
   * With a selection this confirms and closes; with none it toggles selection on the visible
   * page's view.
   */
  private fun onAddClick() {
    if (selectedPaths.isNotEmpty()) {
      finishWithResult()
    } else {
      currentView?.performSelectClick()
    }
  }

  inner class PreviewPagerAdapter : PagerAdapter() {

    override fun getCount(): Int {
      return allImages.count()
    }

    override fun setPrimaryItem(container: ViewGroup, position: Int, `object`: Any) {
      // The pager calls this for the shown page, so currentView always points at the slot of the
      // current position.
      currentView = imageViews[position % 4]
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
      val imageView = imageViews[position % 4]
      val itemLayoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
      val bean = allImages[position]
      // full is handed in as the callback that toggles needsRefresh.
      imageView.bindPhoto(PhotoPreViewBean(bean.path, "0"), this@PickPhotoPreviewActivity::full)
      container.addView(imageView, itemLayoutParams)
      return imageView
    }

    /**
     * Removes and clears the shared slot so the next position mapped to it starts without the old
     * image.
     */
    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
      val imageView = imageViews[position % 4]
      container.removeView(imageView)
      imageView.clearDisplayImage()
    }

    /**
     * instantiateItem returns the view itself, so identity is the only check needed.
     */
    override fun isViewFromObject(view: View, any: Any): Boolean {
      return view === any
    }
  }

  private fun loadDirPhotos(): List<PhotoBean> {
    // Null media or a missing folder key both give an empty list, which makes onPageFinished skip
    // the adapter.
    return MediaPickHelper.currentDirMedia()?.photosByDir()?.get(dirName) ?: listOf()
  }

  private fun full() {
    needsRefresh = !needsRefresh
  }

  // 处理照片选择事件
  @Subscribe(threadMode = ThreadMode.MAIN)
  fun pickPreviewEvent(event: PickPreviewEvent) {
    // Runs on the main thread; the button text set here is set again by the onPageSelected call
    // below, which also updates alpha and enabled state.
    Log.d("MyEventBus", "${this.javaClass.name} PickPreviewEvent $event")
    GlobalData.Store.currentModel()?.let {
      if (selectedPaths.isNotEmpty()) {
        findViewById<AppCompatTextView>(R.id.tvAddAction).text = String.format(string(R.string.photo_sure), selectedPaths.size)
      } else {
        findViewById<AppCompatTextView>(R.id.tvAddAction).text = string(R.string.add)
      }
    }
    pageListener.onPageSelected(findViewById<ViewPager>(R.id.viewPager).currentItem)

    // Resets a flag raised by a bindPhoto callback, since full() toggles it back to false.
    if (needsRefresh) {
      full()
    }
  }

  /**
   * Every exit, including cancel and confirm, gets the slide-out-to-right animation.
   */
  override fun finish() {
    super.finish()
    overridePendingTransition(R.anim.activity_anim_not_change, R.anim.activity_anim_current_to_right)
  }

  private fun finishWithResult() {
    setResult(Activity.RESULT_OK)
    finish()
  }

  /**
   * Only with a current model, and only on Lollipop and later, is the layout stretched under a
   * transparent status bar.
   */
  override fun applyStatusBarStyle() {
    GlobalData.Store.currentModel()?.let {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        val decorView = window.decorView
        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        window.statusBarColor = Color.TRANSPARENT
      }
    }
  }

  override fun isStatusBarColored(): Boolean {
    return false
  }

  /**
   * Only onPageSelected does work; the activity also calls it directly to refresh the current
   * page.
   */
  class PageChangeListener(private val activity: PickPhotoPreviewActivity) : ViewPager.OnPageChangeListener {

    override fun onPageScrollStateChanged(state: Int) {
      // no op
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
      // no op
    }

    override fun onPageSelected(position: Int) {
      logDebug("onPageSelected", "mCurrentView = ${activity.currentView} , imageViews=${activity.imageViews[position % 4]}")
      activity.launch {
        // Null only when the folder is empty; otherwise position must lie within allImages.
        val currentPath = if (activity.allImages.isEmpty()) null else activity.allImages[position].path
        currentPath?.let {
          // Uses the same modulo-4 slot as the adapter, so it updates the view that shows this
          // position.
          activity.imageViews[position % 4].updateSelectState(it)
        }
        // With 3 selected paths the button reads photo_sure formatted with 3 and is enabled; with
        // none it reads "add", dimmed to 0.4 and disabled.
        if (activity.selectedPaths.size > 0) {
          activity.findViewById<AppCompatTextView>(R.id.tvAddAction).alpha = 1f
          activity.findViewById<AppCompatTextView>(R.id.tvAddAction).text = String.format(activity.string(R.string.photo_sure), activity.selectedPaths.size)
          activity.findViewById<View>(R.id.viewAddClick).isEnabled = true
        } else {
          activity.findViewById<AppCompatTextView>(R.id.tvAddAction).alpha = 0.4f
          activity.findViewById<AppCompatTextView>(R.id.tvAddAction).text = activity.string(R.string.add)
          activity.findViewById<View>(R.id.viewAddClick).isEnabled = false

        }
        // 更新原图大小
        if (activity.findViewById<AppCompatCheckBox>(R.id.cbSource).isChecked) {
          currentPath?.let {
            // The size is measured on the IO dispatcher, and await resumes on Main before any view
            // is touched.
            val pair = async(Dispatchers.IO) { EditorFileUtils.measureFilesSize(mutableListOf(it)) }.await()
            // Reached only if the box was unchecked while measuring and the size was 0; the return
            // skips the updates below.
            if (pair.first == 0L && !activity.findViewById<AppCompatCheckBox>(R.id.cbSource).isChecked) {
              activity.findViewById<AppCompatCheckBox>(R.id.cbSource).alpha = 0.4f
              activity.findViewById<AppCompatTextView>(R.id.tvSourceLength).alpha = 0.4f
              activity.findViewById<AppCompatTextView>(R.id.tvSourceLength).text = activity.string(R.string.photo_source_no_check)
              return@launch
            }
            if (pair.second) {
              activity.findViewById<AppCompatTextView>(R.id.tvSourceLength).alpha = 0.4f
              activity.findViewById<AppCompatCheckBox>(R.id.cbSource).alpha = 0.4f
              // Unchecking here fires the checkbox listener, which saves false and re-dims by
              // selection count.
              activity.findViewById<AppCompatCheckBox>(R.id.cbSource).isChecked = false
              activity.findViewById<AppCompatTextView>(R.id.tvSourceLength).text = activity.string(R.string.photo_source_no_check)
            } else {
              activity.findViewById<AppCompatCheckBox>(R.id.cbSource).alpha = 1f
              activity.findViewById<AppCompatTextView>(R.id.tvSourceLength).alpha = 1f
              activity.findViewById<View>(R.id.viewCheckSource).isEnabled = true
              // A measured size of 0 shows the no-check text instead of "0" megabytes.
              activity.findViewById<AppCompatTextView>(R.id.tvSourceLength).text = if (pair.first == 0L) {
                activity.string(R.string.photo_source_no_check)
              } else {
                String.format(activity.string(R.string.photo_source), formatMegabytes(pair.first))
              }
            }
          }
        } else {
          // With the option off, controls are dimmed to 0.4 only when nothing is selected, e.g. 0
          // paths give 0.4 and 2 paths give 1.
          activity.findViewById<AppCompatCheckBox>(R.id.cbSource).alpha = if (activity.selectedPaths.isEmpty()) 0.4f else 1f
          activity.findViewById<AppCompatTextView>(R.id.tvSourceLength).alpha = if (activity.selectedPaths.isEmpty()) 0.4f else 1f
          activity.findViewById<AppCompatTextView>(R.id.tvSourceLength).text = activity.string(R.string.photo_source_no_check)
        }
      }
    }
  }
}
