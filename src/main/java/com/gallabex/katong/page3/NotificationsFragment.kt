/*
 * Shows a bundled HTML page in a WebView with a button that opens a gallery picker, limited by a
 * stored usage counter and a paid flag. The chosen image goes to a remote anime-style conversion
 * service on a background coroutine. The resulting image URL and the original URI are then passed
 * to another destination. onCreateView must run first: it sets `payed` and tops up the counter,
 * and onViewCreated reads `payed` to pick its counter default. A spinner stays visible while an
 * upload is in flight.
 */
package com.gallabex.katong.page3

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.aliyun.facebody20191230.Client
import com.aliyun.facebody20191230.models.GenerateHumanAnimeStyleAdvanceRequest
import com.aliyun.teaopenapi.models.Config
import com.aliyun.teautil.models.RuntimeOptions
import com.github.dhaval2404.imagepicker.ImagePicker
import com.github.ybq.android.spinkit.SpinKitView
import com.gallabex.katong.MainActivity
import com.gallabex.katong.R
import com.gallabex.katong.SharePayed
import com.gallabex.katong.databinding.FragmentNotificationsBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NotificationsFragment : Fragment() {

    /**
     * Backing field for `binding`; set in onCreateView and nulled in onDestroyView, so `binding`
     * throws outside that window.
     */
    private var _binding: FragmentNotificationsBinding? = null

    /**
     * Assigned in onViewCreated; showLoading and hideLoading need it assigned before they run.
     */
    private lateinit var spinKitView: SpinKitView

    // This property is only valid between onCreateView and
    // onDestroyView.
    private val binding get() = _binding!!

    private lateinit var settingButton: Button
    private lateinit var notificationsViewModel: NotificationsViewModel


    /**
     * Only an exact stored "1" makes this true; blank, null, "0" or any other string gives false.
     */
    var payed : Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        notificationsViewModel =
            ViewModelProvider(this).get(NotificationsViewModel::class.java)

        _binding = FragmentNotificationsBinding.inflate(inflater, container, false)
        val root: View = binding.root


        // 获取按钮引用
        settingButton = root.findViewById(R.id.button_setting2)

        // 设置按钮的点击事件监听器
        settingButton.setOnClickListener {
            // 使用导航控制器导航到 SettingFragment
            findNavController().navigate(R.id.action_navigation_notifications_to_settingFragment)
        }

        val value = SharePayed.getString("payed",requireContext())
        Log.d("aaa",value.toString())

        if (value.isNullOrBlank()) {
            // 如果 value 是 null 或空白，将 payed 设置为 false
            Log.d("aaa","没付费")
            payed = false
        } else if (value == "1") {
            // 如果 value 是 "1"，将 payed 设置为 true
            Log.d("aaa","付费了")
            payed = true
        } else {
            // 处理其他情况
            Log.d("aaa","没付费")
            payed = false
        }

        // A missing "usageCount" reads as 0 here, unlike onViewCreated, which uses 18 or 2.
        val APP_PREFERENCES = requireActivity().getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE)
        var usageCount: Int
        val default = 0
        usageCount = APP_PREFERENCES.getInt("usageCount", default)


        // Paid users with no uses left are reset to 18; e.g. an absent key reads 0, 0 ≤ 0, so 18
        // is written. Unpaid users are left unchanged here.
        if(payed){
            if (usageCount <= default){
                val editor: SharedPreferences.Editor =APP_PREFERENCES.edit()
                editor.putInt("usageCount", 18)
                editor.apply()


            }
        }


        notificationsViewModel.text.observe(viewLifecycleOwner) {
        }


        return root
    }


    // 在你的 Fragment 或 Activity 中启动图片选择器的代码
    private fun launchPicker() {

        // Limits picks to the gallery and to png/jpeg files, compresses to about 2000 KB and at
        // most 2000×2000 px, then hands the intent to the launcher rather than starting it
        // directly.
        ImagePicker.with(this)
            .compress(2000)
            .maxResultSize(2000, 2000)
            .galleryOnly()
            .galleryMimeTypes(mimeTypes = arrayOf("image/png", "image/jpg", "image/jpeg"))
            .createIntent { intent ->
                startForProfileImageResult.launch(intent)
            }

    }


    /**
     * Registered as a property initializer so it exists before the fragment starts, as the
     * Activity Result API requires.
     */
    private val startForProfileImageResult: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            when (result.resultCode) {
                Activity.RESULT_OK -> {
                    // 这里处理返回图片的逻辑


                    val selectedImageUri = result.data?.data!!
                    // The callback runs on the main thread only after a successful upload; "old"
                    // carries the local URI and "new" the remote result URL.
                    uploadImage(selectedImageUri) { imagePath ->
                        // imagePath 表示图片的路径

                        // 处理图片的路径
                        val bundle = Bundle().apply {

                            putString("old", selectedImageUri.toString())
                            putString("new", imagePath)
                        }

                        findNavController().navigate(R.id.shangseFragment,bundle )
                    }
                }
                // The picker reports its own failures with this code; the message is read from the
                // returned intent.
                ImagePicker.RESULT_ERROR -> {

                    Toast.makeText(requireContext(), ImagePicker.getError(result.data), Toast.LENGTH_SHORT).show()
                }
                else -> {

                    Toast.makeText(requireContext(), "Task Cancelled", Toast.LENGTH_SHORT).show()
                }
            }
        }



    /**
     * Shows the spinner, then runs the request on the IO dispatcher in the view's lifecycle scope,
     * so the job is cancelled when the view is destroyed. The result is read from
     * body.Data.ImageURL. A missing key throws and ends in the catch block, like any network or
     * SDK error.
     */
    private fun uploadImage(uri: Uri, callback: (String) -> Unit) {
        showLoading()
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            try {
                val config = Config()
                    // 您的AccessKey ID
                    .setAccessKeyId("YOUR_ACCESS_KEY_ID")
                    // 您的AccessKey Secret
                    .setAccessKeySecret("YOUR_ACCESS_KEY_SECRET")
                config.endpoint = "facebody.cn-shanghai.aliyuncs.com"

                val client = Client(config)

                val inputStream = requireActivity().contentResolver.openInputStream(uri)


                val generateHumanAnimeStyleAdvanceRequest = GenerateHumanAnimeStyleAdvanceRequest()
                    .setImageURLObject(inputStream)
                    .setAlgoType("anime")

                val runtime = RuntimeOptions()



                val response=client.generateHumanAnimeStyleAdvance(generateHumanAnimeStyleAdvanceRequest,runtime)
                // The response model is turned into a map, then a JSON string, then a JSONObject,
                // so nested fields can be read by key.
                val json = org.json.JSONObject(com.aliyun.teautil.Common.toJSONString(com.aliyun.tea.TeaModel.buildMap(response)))

                val result=json.getJSONObject("body")

                val data=result.getJSONObject("Data")
                val imageurl=data.getString("ImageURL")


                // Switches to Main because the callback navigates and hideLoading touches a view.
                withContext(Dispatchers.Main) {

                    Log.d("shangse","调用成功，图片URL："+imageurl)
                    callback(imageurl)
                    hideLoading()

                }
            } catch (e: Exception) {
                // 处理异常
                e.printStackTrace()
                Log.d("shangse",e.toString())
                withContext(Dispatchers.Main) {
                    hideLoading()

                    Toast.makeText(requireActivity(), "图片不符合要求，请选择有人像的jpg、png图片", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }



    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        val APP_PREFERENCES = requireActivity().getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE)
        val default = 0

        // 付费用户默认 18 次，否则默认 2 次
        val default_num = if (payed) 18 else 2
        // Captured by the click listener and refreshed after each click, so each press sees the
        // latest stored count.
        var usageCount: Int = APP_PREFERENCES.getInt("usageCount", default_num)

        val webView = view.findViewById<WebView>(R.id.yourWebView3)
        webView.settings.javaScriptEnabled = true  // 启用 JavaScript

        spinKitView = view.findViewById(R.id.spin_kit3)


        webView.loadUrl("file:///android_asset/json/yasuo/index3.html")

        val button = view.findViewById<Button>(R.id.yourButton3)
        // At zero or below the user goes to the pay screen, and a paid user's flag is also reset
        // to "0". Otherwise the counter is decremented before the picker opens, so a cancelled or
        // failed pick still uses one. For an unpaid user: 2 → 1 → 0, and the third press opens
        // payFragment.
        button.setOnClickListener {


            if(payed){
                if (usageCount <= default){
                    SharePayed.putString("payed","0",requireContext())
                    findNavController().navigate(R.id.payFragment)
                }else{
                    val editor: SharedPreferences.Editor =APP_PREFERENCES.edit()
                    editor.putInt("usageCount", usageCount - 1)
                    editor.apply()
                    launchPicker()
                }
            }else{
                if (usageCount <= default){
                    findNavController().navigate(R.id.payFragment)
                }else{
                    val editor: SharedPreferences.Editor =APP_PREFERENCES.edit()
                    editor.putInt("usageCount", usageCount - 1)
                    editor.apply()
                    launchPicker()
                }
            }

            // apply() updates the in-memory preferences at once, so this read already returns the
            // decremented value.
            usageCount = APP_PREFERENCES.getInt("usageCount", default_num)

        }
    }

    private fun showLoading() {
        spinKitView.visibility = View.VISIBLE
    }
    fun hideLoading() {
        spinKitView.visibility = View.GONE
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
    /**
     * Casts the host to MainActivity and shows the bottom navigation bar if it is hidden; the cast
     * throws under any other host.
     */
    override fun onStart() {
        super.onStart()
        Log.d("mmm", "onStart onStart")
        // 在Fragment显示时，手动显示底部导航栏
        if ((activity as MainActivity).isShowing() == false) {
            (activity as MainActivity).showBottomNavigationView()
        }
    }
}
