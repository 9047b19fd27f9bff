/*
 * Shows locally stored videos in a three-column grid that follows the list held in
 * EditableVideoManager's LiveData, sorting it by time before each submit. Tapping the delete icon
 * asks for confirmation. It then removes the entry from the managed list and from disk and
 * refreshes the free-space label. Any other tapped child opens the preview, but only if the video
 * file still exists. The view binding exists only between onCreateView and onDestroyView, so every
 * binding access must happen inside that window.
 */
package com.dorrerix.teleprompter.ui.video

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import com.dorrerix.teleprompter.R
import com.dorrerix.teleprompter.ui.dialog.ConfirmDialog
import com.dorrerix.teleprompter.ui.video.entity.VideoEntity
import com.dorrerix.base.ui.CommonConfirmDialog
import com.dorrerix.base.utils.setOnClick
import com.dorrerix.base.utils.showToast
import lib.common.navigation.routerOf
import app.core.teleprompter.config.widget.SpaceItemDecoration
import com.dorrerix.teleprompter.databinding.FragmentVideoListBinding
import com.dorrerix.teleprompter.databinding.ItemVideoListBinding
import core.app.feature.manager.EditableVideoManager
import shared.kit.app.ui.adapter.VideoListAdapter
import shared.kit.app.util.StorageUtils
import java.io.File

/**
 * 本地视频列表
 */
class VideoListFragment : Fragment() {

    private var _binding: FragmentVideoListBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, because _binding is null outside
     * the view's lifetime.
     */
    private val binding get() = _binding!!

    private val adapter by lazy { VideoListAdapter() }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentVideoListBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the binding lets the view hierarchy be released while the fragment object
        // itself stays alive.
        _binding = null
    }

    override fun onResume() {
        super.onResume()
        // Refreshing on every resume keeps the free-space figure current after returning from
        // other screens.
        refreshSpaceInfo()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // 公共设置
        setupViews()
    }

    private fun setupViews() {
        binding.rvList.layoutManager = GridLayoutManager(requireContext(), 3)
        binding.rvList.adapter = adapter
        adapter.bindRecyclerView(binding.rvList, ItemVideoListBinding::inflate)
        adapter.setOnItemChildClickListener { view, _, item ->
            if (view.id == R.id.ivDelete) {
                // 删除视频
                val needDeleteFiles = EditableVideoManager.isDirShared(item)
                val deleteDialog = ConfirmDialog.create("确认删除成片？\n删除后不可恢复", "取消", "删除")
                deleteDialog.showConfirm(parentFragmentManager) {
                    // 从列表中删除
                    EditableVideoManager.updateVideoList { remove(item) }

                    // 从disk中删除
                    if (needDeleteFiles) {
                        // When the directory is shared, only this video's files are removed;
                        // otherwise the whole directory is deleted.
                        item.deleteVideoFiles()
                    } else {
                        item.deleteVideoDir()
                    }
                    // Recomputed after the disk delete so the label includes the space just freed.
                    refreshSpaceInfo()
                }
            } else {
                // 点击视频查看
                // 判断文件是否存在
                // A missing file shows a toast and never opens the preview.
                if (!File(item.videoPath).exists()) {
                    requireContext().showToast("视频文件已丢失")
                    return@setOnItemChildClickListener
                }

                VideoPreviewActivityRouter.launch(
                    routerOf(this@VideoListFragment),
                    videoEntity = item,
                    isFromRecord = false
                )
            }
        }
        // The dimension values are converted to pixels and truncated to Int; the section, bottom
        // and edge spacing use the 10dp resource and the item gap uses 3dp.
        val section = resources.getDimension(R.dimen.dp_10).toInt()
        val space = resources.getDimension(R.dimen.dp_3).toInt()
        val bottomSpace = resources.getDimension(R.dimen.dp_10).toInt()
        val edgeSpace = resources.getDimension(R.dimen.dp_10).toInt()
        binding.rvList.addItemDecoration(
            SpaceItemDecoration(
                space, bottomSpace, section, edgeSpace
            )
        )

        // 设置文件列表
        EditableVideoManager.getVideoListLiveData().observe(viewLifecycleOwner) {
            // Runs for each LiveData emission while the view lifecycle is active and replaces the
            // adapter's whole list.
            submitSortedList(it)
        }

        binding.tvInfo.setOnClick {
            // Built without a cancel button and made non-cancelable, so the back key and taps
            // outside do not dismiss it.
            CommonConfirmDialog(
                requireContext(),
                "此为本地存储，\n卸载APP将清除数据",
                "我知道了",
                hasCancel = false
            ).apply { setCancelable(false) }.show()
        }
    }

    private fun submitSortedList(list: MutableList<VideoEntity>) {
        // Sorts the received list in place with the largest time first, so the list object taken
        // from the LiveData is itself reordered.
        list.sortByDescending { it.time }
        adapter.submitList(list)
    }

    private fun refreshSpaceInfo() {
        // Goes through binding, so it must only run while the view exists; onResume and the delete
        // callback both satisfy this.
        binding.tvSpace.text = "手机剩余空间：${StorageUtils.getRemainingSpace(requireContext())}"
    }
}
