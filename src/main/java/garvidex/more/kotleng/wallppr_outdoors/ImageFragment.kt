/*
 * Shows one full-screen image page. The URL comes in through the arguments bundle built by
 * newInstance, and onCreateView loads it with Picasso, sized to the display, while a progress bar
 * stays visible until the load succeeds. Taps on the page are passed to the hosting MainActivity
 * to toggle its button bar.
 */
package garvidex.more.kotleng.wallppr_outdoors

import android.app.Activity
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

private const val URL = "param1"


class ImageFragment : Fragment() {
    private var url: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            url = it.getString(URL)
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.fragment_image, container, false)
        val pb = v.findViewById<ProgressBar>(R.id.pb)
        pb.visibility = View.VISIBLE
        val img = v.findViewById<ImageView>(R.id.img)
        img.visibility = View.GONE
        // The casts here and in the click listener require the fragment to be hosted by
        // MainActivity.
        val display = (context as Activity).windowManager.defaultDisplay
        v.setOnClickListener {
            (context as MainActivity).showBtns()
        }
        // The stored URL must already carry a query string, since the suffix starts with '&'; on a
        // 1080x1920 display it appends &fit=crop&w=1080&h=1920. skipMemoryCache keeps these large
        // bitmaps out of Picasso's memory cache.
        Picasso.with(context).load(arguments!!.getString(URL)+"&fit=crop&w=${display.width}&h=${display.height}")
                .skipMemoryCache()
                .into(img, object : Callback{
                    override fun onSuccess() {
                        v.findViewById<ProgressBar>(R.id.pb).visibility = View.GONE
                        v.findViewById<ImageView>(R.id.img).visibility = View.VISIBLE
                    }
                    override fun onError() {
                    }

                })
        return v
    }

    companion object {
        @JvmStatic
        fun newInstance(url: String) =
                ImageFragment().apply {
                    arguments = Bundle().apply {
                        putString(URL, url)
                    }
                }
    }
}
