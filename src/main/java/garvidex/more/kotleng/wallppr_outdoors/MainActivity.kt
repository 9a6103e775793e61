/*
 * Runs the wallpaper browser. On launch, initUrls fetches a photo list through ImgsApi, collects
 * each photo's full-size URL into imgs and notifies SimpleAdapter, which builds one ImageFragment
 * per URL for the ViewPager. The two bottom-bar buttons act on the page shown: one saves its image
 * as a JPEG on external storage and the other sets it as the wallpaper. Both reload the image with
 * Picasso, cropped to the display size, into a Target kept in targets until its callback fires.
 * showBtns, called by page taps, fades the bar and toggles fullscreen. imgs is the shared state,
 * and both actions return at once while it is empty.
 */
package garvidex.more.kotleng.wallppr_outdoors

import android.Manifest
import android.app.WallpaperManager
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import com.google.gson.internal.LinkedTreeMap
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainActivity : AppCompatActivity(), View.OnClickListener {
    /**
     * Assigned in onCreate before initUrls runs, so the response callback can notify it.
     */
    private lateinit var adapter: SimpleAdapter
    private var fadeIn = AlphaAnimation(0.0f, 1.0f)
    private var fadeOut = AlphaAnimation(1.0f, 0.0f)
    /**
     * Starts true because the bar is shown at launch; showBtns flips it, and its end actions set
     * it again to the state just animated to.
     */
    private var btnVisible = true
    /**
     * Full-size image URLs in pager order: index n is page n, and the adapter reads it for both
     * the count and the pages.
     */
    val imgs = ArrayList<String>()
    /**
     * Sent as the client_id query parameter of the photo-list request.
     */
    private val api_key = "YOUR_UNSPLASH_ACCESS_KEY"
    /** Picasso holds targets weakly, so each pending one is kept here until its callback. */
    private val targets = HashSet<Target>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // commitAllowingStateLoss lets this commit run even after the state was saved, instead of
        // throwing.
        supportFragmentManager.beginTransaction().replace(R.id.fl_c, StartFragment()).commitAllowingStateLoss()
        // Lets the window extend past the screen bounds, so content can draw under the system
        // bars.
        window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        // statusBarColor exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = resources.getColor(R.color.status_bar)
        }
        // Created while imgs is empty, so the pager shows no pages until the network reply
        // arrives.
        adapter = SimpleAdapter(supportFragmentManager)
        findViewById<ViewPager>(R.id.vwpgr).adapter = adapter

        initUrls()
        attachClicks()
    }

    private fun attachClicks() {
        findViewById<ImageView>(R.id.btn_dwnld).setOnClickListener(this)
        findViewById<ImageView>(R.id.btn_wllppr).setOnClickListener(this)
        // onClick reacts only to the two button ids, so taps reaching the pager or the container
        // pass through the when with no effect.
        findViewById<ViewPager>(R.id.vwpgr).setOnClickListener(this)
        findViewById<FrameLayout>(R.id.cnntr).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_dwnld -> {
                downloadImg()
            }
            R.id.btn_wllppr -> {
                setWllppr()
            }
        }
    }

    fun showBtns() {
        // The flag is flipped first, and the branch follows the new value: true shows the bar and
        // false hides it.
        btnVisible = !btnVisible
        Log.d("Visible", btnVisible.toString())

        if (btnVisible) {
            // Swiping is disabled for the 500 ms fade and re-enabled in the end action, so pages
            // cannot change mid-animation.
            findViewById<ViewPager>(R.id.vwpgr).isEnabled = false
            // Clearing FLAG_FULLSCREEN brings the status bar back along with the bar.
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            findViewById<LinearLayout>(R.id.btmbr).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.btmbr).animate()
                    .setDuration(500)
                    .setInterpolator(AccelerateInterpolator())
                    .alpha(1.0f)
                    .withEndAction {
                        findViewById<ViewPager>(R.id.vwpgr).isEnabled = true
                        btnVisible = true
                    }
        } else {
            findViewById<ViewPager>(R.id.vwpgr).isEnabled = false
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            findViewById<LinearLayout>(R.id.btmbr).animate()
                    .setDuration(500)
                    .setInterpolator(AccelerateInterpolator())
                    .alpha(0.0f)
                    .withEndAction {
                        // The bar is set GONE only after the fade ends, so the fade-out stays
                        // visible.
                        findViewById<LinearLayout>(R.id.btmbr).visibility = View.GONE
                        findViewById<ViewPager>(R.id.vwpgr).isEnabled = true
                        btnVisible = false
                    }
        }
    }

    /**
     * Устанавливает фоновой картинкой изображение
     */
    private fun setWllppr() {
        // With no URLs yet, indexing by currentItem would throw, so nothing happens.
        if (imgs.isEmpty()) return
        val display = windowManager.defaultDisplay
        Log.d("ScreenSize", "height: ${display.height} width: ${display.width}")
        Picasso.with(this).load(imgs[findViewById<ViewPager>(R.id.vwpgr).currentItem] + "&fit=crop&w=${display.width}&h=${display.height}")
                .into(object : Target {
                    override fun onBitmapFailed(errorDrawable: Drawable?) {
                        targets.remove(this)
                        Log.d("kek", "failur")
                    }

                    override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
                        targets.remove(this)
                        val wallpaperManager = WallpaperManager.getInstance(applicationContext)
                        try {
                            // setBitmap can throw IOException; it is only printed, and the user
                            // gets no message.
                            wallpaperManager.setBitmap(bitmap)
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }

                    }

                    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                        Log.d("kek", "prepare")
                    }
                }.also { targets.add(it) })
    }

    /**
     * Скачивает текущее изображение во внешнее хранилище
     */
    private fun downloadImg() {
        if (imgs.isEmpty()) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // requestPermissions only starts the prompt and returns; the load below begins in the
            // same call, whatever the answer turns out to be.
            ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 50)
        }
        val display = windowManager.defaultDisplay
        Log.d("ScreenSize", "height: ${display.height} width: ${display.width}")
        // Read once at the tap, so a swipe before the bitmap arrives does not change which URL is
        // logged or which file name is used.
        val item = findViewById<ViewPager>(R.id.vwpgr).currentItem
        Picasso.with(this).load(imgs[item] + "&fit=crop&w=${display.width}&h=${display.height}")
                .into(object : Target {
                    override fun onBitmapFailed(errorDrawable: Drawable?) {
                        targets.remove(this)
                        Log.d("kek", "failur")
                    }

                    override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
                        targets.remove(this)
                        // Compression and disk writes run on a new thread to keep them off the
                        // main thread; the toast is posted back with runOnUiThread.
                        Thread(Runnable {
                            val dir = File(Environment.getExternalStorageDirectory(), getString(R.string.app_name))
                            if (!dir.exists()) {
                                dir.mkdirs()
                            }
                            // The name uses the page index at the tap, e.g. page 3 gives
                            // image3.jpg in a folder named after the app; an existing file is
                            // overwritten.
                            val file = File(dir, "image$item.jpg")
                            try {
                                // createNewFile just returns false when the file exists; the
                                // stream below then truncates it.
                                file.createNewFile()
                                FileOutputStream(file).use { fo ->
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fo)
                                    fo.flush()
                                }
                                Log.d("succes", imgs[item])
                                runOnUiThread {
                                    Toast.makeText(this@MainActivity, "Файл загружен", Toast.LENGTH_LONG).show()
                                }
                            } catch (e: IOException) {
                                // Any IOException from creating or writing the file is only
                                // logged, and no toast is shown.
                                Log.d("IOException", e.localizedMessage)
                            }
                        }).start()
                    }

                    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                        Log.d("kek", "prepare")
                    }
                }.also { targets.add(it) })
    }

    /**
     * Инициализация списка URLов на картинки
     */
    fun initUrls() {
        // per_page asks for up to 100 photos. Retrofit on Android runs these callbacks on the main
        // thread, so imgs and the adapter are changed on the UI thread.
        ImgsApi.create().getImgList(api_key, "100").enqueue(object : Callback<List<HashMap<String, Any>>> {
            override fun onFailure(call: Call<List<HashMap<String, Any>>>?, t: Throwable?) {
                // On failure imgs stays empty and the pager keeps zero pages.
                Log.d("fail", "fail")
            }

            override fun onResponse(call: Call<List<HashMap<String, Any>>>?,
                                    response: Response<List<HashMap<String, Any>>>) {

                // An unsuccessful response has a null body, which becomes an empty list, so
                // nothing is added.
                val newImgs = ArrayList(response.body() ?: emptyList())
                Log.d("kek",newImgs.toString())
                for (item in newImgs) {
                    // Gson parses nested JSON objects into LinkedTreeMap when the declared value
                    // type is Any; a photo without urls makes this cast throw.
                    val urls = item["urls"] as LinkedTreeMap<String, String>
                    // A missing full key gives the text null rather than skipping the entry.
                    val url = urls["full"].toString()
                    imgs.add(url)
                }
                adapter.notifyDataSetChanged()
            }
        })
    }

    /**
     * Адаптер для ViewPager
     */
    inner class SimpleAdapter(fragmentManager: FragmentManager) : FragmentPagerAdapter(fragmentManager) {

        /**
         * Called only for positions whose fragment the FragmentManager does not already hold; each
         * new page gets the URL at its position.
         */
        override fun getItem(position: Int): Fragment {
            return ImageFragment.newInstance(imgs[position])
        }

        /**
         * Zero until the first response arrives, so the pager has no pages before that.
         */
        override fun getCount(): Int {
            return imgs.size
        }
    }
}
