/*
 * Shows the user's drafts in a two-column grid with paging, pull-to-refresh, text search, a sort
 * choice and an edit mode for deleting. Pages come from viewModel.loadMore(offset, 18, query) and
 * are placed into the adapter by loadDraftPage. The loading and hasMore flags and refreshJob
 * coordinate paging, so that a search or refresh can cancel a pending load before its list
 * arrives. Edit and search mode live as LiveData on the activity-scoped view model, and observers
 * redraw the header when they change. EventBus events insert or reposition single items in place,
 * and a login success triggers a full refresh.
 */
package com.dorrerix.teleprompter.ui.draft

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Vibrator
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout

import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager

import com.dorrerix.base.utils.EventBusObserver
import com.dorrerix.teleprompter.R
import com.dorrerix.teleprompter.data.entities.Draft
import com.dorrerix.teleprompter.event.LoginSucceedEvent
import com.dorrerix.teleprompter.ui.detail.TeleprompterHostActivityRouter
import com.dorrerix.teleprompter.ui.dialog.ConfirmDialog
import com.dorrerix.teleprompter.ui.dialog.DraftEditDialog

import lib.common.app.config.SortConfig
import com.dorrerix.teleprompter.databinding.FragmentDraftBinding
import com.dorrerix.teleprompter.databinding.ItemDraftBinding
import app.modules.main.event.DraftChangeEvent as DraftEvent
import app.modules.main.event.DraftChangeType as DraftEventType
import lib.common.app.manager.AppState
import lib.common.app.ui.adapter.DraftAdapter
import lib.common.app.ui.dialog.AddDraftDialog
import lib.common.app.util.ext.onLoadMore
import app.modules.prompter.utils.analytics.track
import app.modules.prompter.utils.analytics.trackWithParams
import lib.common.app.util.vibrate
import com.dorrerix.base.utils.hide
import com.dorrerix.base.utils.onClick
import com.dorrerix.base.utils.safeLaunch
import com.dorrerix.base.utils.setVisible
import com.dorrerix.base.utils.show
import lib.common.navigation.routerOf

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import timber.log.Timber

class DraftFragment : Fragment() {

    /**
     * Scoped to the activity, so edit and search mode survive this view being recreated and are
     * shared with other fragments of the same activity.
     */
    private val viewModel: DraftViewModel by activityViewModels()
    private var _binding: FragmentDraftBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws.
     */
    private val binding: FragmentDraftBinding get() = _binding!!
    private val adapter: DraftAdapter by lazy { DraftAdapter() }
    /**
     * Holds the most recent load-more or search coroutine so that a later search or refresh can
     * cancel it; the loads started by refresh and refreshDraft are not stored here.
     */
    private var refreshJob: Job? = null

    /**
     * Starts false, so scrolling to the end loads nothing until a first-page load has set hasMore
     * to true.
     */
    private var loading: Boolean = false
    private var hasMore: Boolean = false
    /**
     * Created once in setupRecyclerView and reused for every delete confirmation.
     */
    private var confirmDialog: ConfirmDialog? = null

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: LoginSucceedEvent) {
        refresh()
    }

    /**
     * Checks run in order: a running pull-to-refresh is cancelled first, then edit mode is left,
     * and only then does the press fall through to the normal back behaviour.
     */
    private val backCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            if (binding.refreshLayout.isRefreshing) {
                binding.refreshLayout.isRefreshing = false
                return
            }
            if (viewModel.onEditMode.value == true) {
                viewModel.onEditMode.value = false
                track(this@DraftFragment, "edit-Cancel")
            } else {
                dispatchBackPress()
            }
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        this._binding = FragmentDraftBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The fragment can outlive its view, so the binding is dropped to avoid holding destroyed
        // views.
        _binding = null
    }


    override fun onResume() {
        super.onResume()
        // The sort popup never reappears open when returning to this screen.
        binding.consSortDialog.hide()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Once per fragment: a recreated view must not register the subscriber a second time.
        lifecycle.addObserver(EventBusObserver())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registered with the view's lifecycle, so the callback is removed together with the view.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, backCallback)

        setupRecyclerView()
        setupListeners()
        subscribeUI()
        track(this, "home")

        refresh()


    }


    private fun setupRecyclerView() {
        // Colours the sort options from the stored SortConfig.sortType before the first load.
        updateSortColors()

        val spanCount = 2
        binding.recyclerView.layoutManager = GridLayoutManager(requireContext(), spanCount, GridLayoutManager.VERTICAL, false)
        binding.recyclerView.adapter = adapter
        // Items are inflated as ItemDraftBinding, the type that collapseSearchBar and
        // expandSearchBar cast currentBinding() to.
        adapter.attachTo(binding.recyclerView) { inflater: LayoutInflater, parent: ViewGroup, attachToParent: Boolean -> ItemDraftBinding.inflate(inflater, parent, attachToParent) }
        confirmDialog = ConfirmDialog.create(
            "确认删除文稿？",
            "取消",
            "确认"
        )

    }

    private fun setupListeners() {
        // In edit mode this button reads "完成" and ends edit mode; otherwise it opens the dialog
        // for adding a draft.
        binding.addTextLayout.onClick {
            if (viewModel.onEditMode.value == true) {
                viewModel.onEditMode.value = false
                track(this@DraftFragment, "edit-Completed")
            } else {
                AddDraftDialog(requireContext()) { voice: Boolean ->
                    trackWithParams(
                        this@DraftFragment, "dialogue-from", mapOf(
                            "type" to if (voice) "voice" else "text"
                        )
                    )
                    // Opens the editor for a new draft, with speech input when the user picked
                    // voice.
                    val dialog = DraftEditDialog.create {
                        addDraft = true
                        speechInput = voice
                    }
                    dialog.showDialog(parentFragmentManager)
                }.show()
            }
        }

        adapter.run {
            // A long press only flips the LiveData; the onEditMode observer then calls
            // enterEditMode.
            setOnItemLongClickListener { _: View?, _: Int ->
                if (viewModel.onEditMode.value == false) {
                    viewModel.onEditMode.value = true
                }
            }

            setOnItemOnclickListener { view: View?, draft: Draft ->
                when (view?.id) {
                    R.id.fl -> {
                        // 编辑，跳转提词器
                        if (viewModel.onEditMode.value != true) {
                            openDraft(draft)
                            trackWithParams(this@DraftFragment, "dialogue-from", mapOf("type" to if (viewModel.onSearchMode.value == true) "home-search" else "home"))
                        }
                    }

                    R.id.delete -> {
                        // 显示确认对话框
                        confirmDialog?.showConfirm(parentFragmentManager) {
                            // 刷新 RecyclerView
                            this@DraftFragment.adapter.runLayout {
                                // The item is removed from the list first and then deleted through
                                // the view model, so the grid updates without a reload.
                                this@DraftFragment.adapter.removeItem(this@DraftFragment.adapter.dataList().indexOf(draft))
                            }
                            viewModel.delete(draft)
                            trackWithParams(this@DraftFragment, "dialogue-delete", mapOf("path" to if (viewModel.onSearchMode.value == true) "search" else "home"))
                        }
                    }
                }

            }
        }
        // loading more
        binding.recyclerView.onLoadMore {
            // Skipped while a page is still loading, so each offset is requested only once.
            if (!loading) {
                refreshJob = lifecycleScope.safeLaunch {
                    loadDraftPage()
                }
            }
        }
        binding.refreshLayout.setOnRefreshListener { refresh() }

        // 搜索
        binding.clSearch.onClick {
            binding.consSortDialog.hide()
            binding.etSearch.requestFocus()
            // Posted so the keyboard is requested after the focus change has been applied.
            it.post {
                val inputManager = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputManager.showSoftInput(binding.etSearch, InputMethodManager.SHOW_IMPLICIT)
            }
        }

        binding.tvSearchCancel.onClick {
            // Clearing the text fires the TextWatcher, which reloads the unfiltered first page.
            viewModel.onSearchMode.value = false
            binding.etSearch.setText("")
            binding.etSearch.clearFocus()
        }

        binding.ivSort.onClick {
            track(this, "home-sort")
            binding.consSortDialog.setVisible(binding.consSortDialog.visibility != View.VISIBLE)

        }

        binding.tvSortRecent.onClick {
            binding.consSortDialog.hide()

            // Choosing the sort that is already active does nothing; otherwise the first page is
            // reloaded under the new setting.
            if (SortConfig.sortType != 0) {
                // 选择 "修改时间" 排序
                SortConfig.sortType = 0
                updateSortColors()
                search()
            }
        }

        binding.tvSortCreate.onClick {
            track(this, "home-sort-create")
            binding.consSortDialog.hide()
            if (SortConfig.sortType != 1) {
                // 选择 "创建时间" 排序
                SortConfig.sortType = 1
                updateSortColors()
                search()
            }
        }

        binding.ivSearchClear.onClick {
            binding.etSearch.setText("")
        }

        // The editor action only drops focus, which hides the keyboard through the focus listener;
        // the search itself already runs on every keystroke.
        binding.etSearch.setOnEditorActionListener { _, _, _ ->
            binding.etSearch.clearFocus()
            true
        }

        // Gaining focus enters search mode. Losing focus hides the keyboard and, in edit mode,
        // shows the add button again, because it is the "完成" button there.
        binding.etSearch.setOnFocusChangeListener { view: View, hasFocus: Boolean ->
            if (hasFocus) {
                if (viewModel.onSearchMode.value == false) {
                    viewModel.onSearchMode.value = true
                }
                track(this, "Home-Search")
            } else {
                if (this.viewModel.onEditMode.value == true) {
                    binding.addTextLayout.show()
                }

                view.post {
                    val inputManager = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    inputManager.hideSoftInputFromWindow(view.windowToken, 0)

                }
            }
        }

        binding.etSearch.addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            // Each keystroke cancels the previous load and reloads from offset 0 with the current
            // text.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                binding.ivSearchClear.setVisible(s.isNullOrEmpty().not())
                this@DraftFragment.search()
                track(this@DraftFragment, "Home-Search-Done")
            }

            override fun afterTextChanged(s: Editable?) {}
        })


    }

    /**
     * Loads one page of 18. Example: 36 items shown and hasMore true gives offset 36, and the
     * result is appended. A refresh uses offset 0 and replaces the list. An empty page sets
     * hasMore to false and stops further load-more calls, so a short but non-empty page still
     * leads to one more request.
     */
    private suspend fun loadDraftPage(isRefresh: Boolean = false) {
        if (isRefresh) {
            hasMore = true
        } else if (!hasMore) {
            return
        }
        loading = true
        try {
            val offset: Int = if (isRefresh) 0 else adapter.dataSize()

            // The current search text is the filter, so paging continues within the search
            // results.
            val page = viewModel.loadMore(offset, 18, binding.etSearch.text.toString())

            if (page.isEmpty()) hasMore = false
            if (isRefresh) {
                adapter.setNewData(page)
            } else {
                adapter.addData(page)
            }
        } catch (e: Exception) {
            // A cancelled load (a newer search or refresh took over) must not carry on.
            if (e is CancellationException) throw e
            // Failures other than cancellation are only logged, and the list keeps its current
            // items.
            Timber.d(e)
        }
        loading = false
    }

    /**
     * Restores the add button's label and icon. While searching, the button is hidden again
     * because it only stays visible during edit mode.
     */
    private fun exitEditMode() {
        with(binding) {
            tvAddText.text = "添加文稿"
            ivAddText.visibility = View.VISIBLE

        }
        adapter.exitEditMode()
        if (viewModel.onSearchMode.value == true) {
            binding.addTextLayout.hide()
        }
    }

    private fun enterEditMode() {
        with(binding) {
            tvAddText.text = "完成"
            ivAddText.visibility = View.GONE
            addTextLayout.show()
        }
        // Gives haptic feedback when edit mode starts.
        val vibrator = requireActivity().getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        vibrate(vibrator, 500L, -1)
        adapter.enterEditMode(); track(this, "edit")

    }

    /**
     * Gives the search field its wrapped width back and shows the sort button again. If
     * currentBinding() is not an ItemDraftBinding, the cast yields null and the item style switch
     * is skipped.
     */
    private fun collapseSearchBar() {
        binding.addTextLayout.show()
        binding.tvSearchCancel.hide()
        binding.ivSort.show()
        binding.ivSearch.setImageResource(R.mipmap.ic_search)
        val params = binding.etSearch.layoutParams as LinearLayout.LayoutParams
        params.weight = 0f
        params.width = LinearLayout.LayoutParams.WRAP_CONTENT

        val itemBinding = adapter.currentBinding() as? ItemDraftBinding
        itemBinding?.run {
            tvStyle2.hide()
            llStyle1.show()
        }
    }

    /**
     * Outside edit mode the add button is hidden while searching. A weight of 1 and a width of 0
     * let the search field fill the rest of the row.
     */
    private fun expandSearchBar() {
        if (this.viewModel.onEditMode.value != true) {
            binding.addTextLayout.hide()
        }
        binding.ivSearch.setImageResource(R.mipmap.ic_zoom_in)
        binding.tvSearchCancel.show()
        binding.ivSort.hide()
        val params = binding.etSearch.layoutParams as LinearLayout.LayoutParams
        params.weight = 1f
        params.width = 0
        val itemBinding = adapter.currentBinding() as? ItemDraftBinding
        itemBinding?.run {
            tvStyle2.show()
            llStyle1.hide()
        }
    }

    /**
     * The callback is disabled for the call so the dispatcher passes the press on to the next
     * handler instead of back here, then it is re-enabled for later presses.
     */
    private fun dispatchBackPress() {
        backCallback.isEnabled = false
        requireActivity().onBackPressedDispatcher.onBackPressed()
        backCallback.isEnabled = true
    }

    /**
     * Loads data from page 1
     */
    private fun refresh() {
        // The error handler reads _binding instead of binding, because the view may already be
        // gone when the failure arrives.
        lifecycleScope.safeLaunch(onError = {
            _binding?.refreshLayout?.isRefreshing = false
        }) {
            binding.refreshLayout.isRefreshing = true
            // Syncs through the view model before the first page is read, so the reload reflects
            // the synced data.
            viewModel.requestAndSync()
            // A pending load-more or search is kept in refreshJob. It is cancelled after the sync
            // so that an old page cannot land on top of the freshly reloaded list.
            refreshJob?.cancel()
            loadDraftPage(true)
            binding.refreshLayout.isRefreshing = false
        }
    }

    private fun search() {
        Timber.d("testccc   search:" + binding.etSearch.text)
        // An earlier search or load-more still running would land on top of this one's list
        refreshJob?.cancel()
        refreshJob = lifecycleScope.safeLaunch {
            loadDraftPage(true)
        }
    }

    private fun updateSortColors() {
        if (SortConfig.sortType == 0) {
            binding.tvSortRecent.setTextColor(Color.parseColor("#FF3A69FE")) // 选中颜色
            binding.tvSortCreate.setTextColor(Color.parseColor("#FF111324")) // 未选中颜色
        } else {
            binding.tvSortRecent.setTextColor(Color.parseColor("#FF111324")) // 未选中颜色
            binding.tvSortCreate.setTextColor(Color.parseColor("#FF3A69FE")) // 选中颜色
        }
    }

    /**
     * Runs on the main thread because it changes the adapter directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: DraftEvent) {
        when (event.type) {
            DraftEventType.ADD -> {
                adapter.runLayout {
                    // A new draft goes to the top, and it is opened right away unless
                    // AppState.suppressOpenDraft is set.
                    adapter.addItem(event.draft, 0)
                }
                if (AppState.suppressOpenDraft) {
                    return
                }
                openDraft(event.draft)
            }

            DraftEventType.UPDATE -> {
                adapter.runLayout {
                    // The updated draft is found by id, because the event carries a new object
                    // rather than the one in the list.
                    val draft = adapter.dataList().find {
                        it.id == event.draft.id
                    }
                    val index = adapter.dataList().indexOf(draft)
                    // Sorted by creation time, the draft keeps its position; sorted by
                    // modification time, it moves to the top as the most recently changed.
                    if (SortConfig.sortType == 1) {
                        // 创建时间排序
                        adapter.removeItem(index)
                        adapter.addItem(event.draft, index)
                    } else {
                        adapter.removeItem(index)
                        // 修改时间排序
                        adapter.addItem(event.draft, 0)
                    }
                }
            }

            else -> {}
        }
    }

    private fun subscribeUI() {

        viewModel.onEditMode.observe(viewLifecycleOwner) {
            if (it) enterEditMode() else exitEditMode()
        }

        viewModel.onSearchMode.observe(viewLifecycleOwner) {
            if (it) expandSearchBar() else collapseSearchBar()
        }

        // Only true triggers a reload; it loads the first page without a sync and without touching
        // refreshJob.
        viewModel.refreshDraft.observe(viewLifecycleOwner) {
            if (it) {
                lifecycleScope.safeLaunch {
                    loadDraftPage(true)
                }
            }
        }
    }

    /**
     * Opens the draft in the teleprompter screen by id; help documents also get their own tracking
     * event.
     */
    private fun openDraft(draft: Draft) {
        TeleprompterHostActivityRouter.launch(routerOf(this), draft.id)
        track(this@DraftFragment, "document-Open")
        if(draft.isHelpDocument) {
            track(this@DraftFragment, "home-HelpDocument")
        }
    }
}
