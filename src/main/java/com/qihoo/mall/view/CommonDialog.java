/*
 * Builds a styled dialog that can hold a title, a message, a progress bar, a list and up to two
 * buttons. CommonDialogBuilder collects settings into one DialogParams. create() makes a new
 * CommonDialog, whose constructor has already looked up every view, then shows or hides each area
 * and wires listeners from those params. show() is create() followed by Dialog.show(). Button and
 * list-item clicks run the registered listener first and then dismiss the dialog. updateProgress
 * can be called later on the returned dialog.
 */
package com.qihoo.mall.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.qihoo.mall.R;

/**
 * 通用对话框<br>
 */
public final class CommonDialog extends Dialog {

    /** 标题栏 */
    private LinearLayout titleArea;
    /** 标题 */
    private TextView titleView;

    /** 内容栏 */
    private LinearLayout contentArea;
    /** 内容文本 */
    private TextView contentView;
    /** 内容进度条 */
    private LinearLayout progressArea;
    /** 进度条 */
    private ProgressBar progressBar;
    /** 百分比显示 */
    private TextView progressPercent;
    /** 自定义列表显示 */
    private ListView listView;

    /** 底部按钮栏 */
    private LinearLayout bottomArea;
    /** 正向按钮 */
    private Button positiveButton;
    /** 负向按钮 */
    private Button negativeButton;
    /** 分割线 */
    private View dividerLine;

    /**
     * The layout must be set before init runs, because findViewById searches the content view and
     * would find nothing without it.
     */
    public CommonDialog(Context context) {
        super(context, R.style.common_dialog);
        setContentView(R.layout.view_common_dialog);
        init(context);
    }

    /**
     * 初始化UI<br/>
     * 
     * @param context Activity
     */
    private void init(Context context) {
        // 标题栏
        titleArea = (LinearLayout) findViewById(R.id.areaTitle);
        titleView = (TextView) findViewById(R.id.txtTitle);

        // 内容栏
        contentArea = (LinearLayout) findViewById(R.id.areaContent);
        contentView = (TextView) findViewById(R.id.txtContentText);
        progressArea = (LinearLayout) findViewById(R.id.areaContentProgress);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressPercent = (TextView) findViewById(R.id.txtProgressPercent);
        listView = (ListView) findViewById(R.id.listView);

        // 底部按钮栏
        bottomArea = (LinearLayout) findViewById(R.id.areaBottom);
        positiveButton = (Button) findViewById(R.id.btnPositive);
        negativeButton = (Button) findViewById(R.id.btnNegative);
        // Each view is looked up only once, here. create() and updateProgress only change text,
        // visibility and listeners on these references, so an id renamed in view_common_dialog
        // must also be renamed here.
        dividerLine = (View) findViewById(R.id.viewDivideLine);
    }

    /**
     * 更新进度条<br/>
     * 
     * @param progress 进度值
     */
    public final void updateProgress(int progress) {
        // The bar and the label get the same value: 45 sets the bar to 45 and the label to "45%".
        // The label is built from the raw int, so no clamping is applied to it.
        this.progressBar.setProgress(progress);
        this.progressPercent.setText(progress + "%");
    }

    /**
     * Dialog Builder类<br>
     */
    public static final class CommonDialogBuilder {
        /**
         * Every setter writes into this one object and create() reads it. create() also stores its
         * generated adapter back here, so a second create() from the same builder reuses that
         * adapter.
         */
        private final DialogParams params;

        /**
         * Dialog Builder类, 构造函数<br/>
         * 
         * @param context Activity
         */
        public CommonDialogBuilder(Context context) {
            params = new DialogParams(context);
        }

        // ------- Setter Functions!!!
        /**
         * 显示进度条<br/>
         */
        public final CommonDialogBuilder showProgress() {
            // The progress area only appears when this is called; updateProgress then drives it on
            // the created dialog.
            params.showProgress = true;
            return this;
        }

        /**
         * 标题<br/>
         * 
         * @param titleId 标题string ID
         * @return Style Dialog
         */
        public final CommonDialogBuilder setTitle(int titleId) {
            // The id is resolved through context.getText, so styled text survives. The work is
            // then handed to the CharSequence overload.
            return setTitle(params.context.getText(titleId));
        }

        /**
         * CommonDialog 正按钮文字<br/>
         * 
         * @param textId 文字ID
         * @param listener OnClickListener
         * @return Style Dialog
         */
        public final CommonDialogBuilder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            return setPositiveButton(params.context.getText(textId), listener);
        }

        /**
         * 设置Back Listener<br/>
         * 
         * @param onCancelListener OnCancelListener
         */
        public final CommonDialogBuilder setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
            // create() only installs this listener when it is non-null; otherwise the dialog keeps
            // its default cancel behaviour.
            params.cancelListener = onCancelListener;
            return this;
        }

        /**
         * 设置头像选择列表<br/>
         * 
         * @param listener 列表项点击Listener
         * @return Style Dialog
         */
        public final CommonDialogBuilder setItems(DialogInterface.OnClickListener listener) {
            // The item texts always come from the resource array user_avatar_pick, not from the
            // caller. If setAdapter is also called, its adapter wins, because create() only builds
            // the default adapter when no adapter is set.
            params.items = params.context.getResources().getTextArray(R.array.user_avatar_pick);
            params.itemListener = listener;
            return this;
        }

        /**
         * 设置列表显示<br/>
         * 
         * @param adapter 列表Adapter
         */
        public final CommonDialogBuilder setAdapter(ListAdapter adapter, DialogInterface.OnClickListener listener) {
            // The listener receives the clicked row's position as its which argument, and the
            // dialog is dismissed right after.
            params.adapter = adapter;
            params.itemListener = listener;
            return this;
        }

        // -- Setters
        /**
         * CommonDialog Title<br>
         * 
         * @param title 文字
         * @return Style Dialog
         */
        public final CommonDialogBuilder setTitle(CharSequence title) {
            // A null title makes create() hide the whole title area.
            params.title = title;
            return this;
        }

        /**
         * CommonDialog 正按钮文字<br>
         * 
         * @param text 按钮文字
         * @param listener OnClickListener
         * @return Style Dialog
         */
        public final CommonDialogBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            // The listener may be null; the button still dismisses the dialog. A null text hides
            // this button, as worked out in create().
            params.positiveText = text;
            params.positiveListener = listener;
            return this;
        }

        /**
         * CommonDialog Cancelable<br>
         * 
         * @return Style Dialog
         */
        public final CommonDialogBuilder setNotCancelable() {
            // Turns off back-key cancelling through setCancelable in create(); the default is
            // true.
            params.cancelable = false;
            return this;
        }

        /**
         * CommonDialog Message<br>
         * 
         * @param messageId 文字ID
         * @return Style Dialog
         */
        public final CommonDialogBuilder setMessage(int messageId) {
            // Resolved through getText, then stored by the CharSequence overload below. A null
            // message hides the message text in create().
            return setMessage(params.context.getText(messageId));
        }

        /**
         * CommonDialog负按钮文字<br>
         * 
         * @param textId 文字ID
         * @param listener OnClickListener
         * @return Style Dialog
         */
        public final CommonDialogBuilder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            return setNegativeButton(params.context.getText(textId), listener);
        }

        /**
         * CommonDialog Message<br>
         * 
         * @param message 文字
         * @return Style Dialog
         */
        public final CommonDialogBuilder setMessage(CharSequence message) {
            params.message = message;
            return this;
        }

        /**
         * CommonDialog负按钮文字<br>
         * 
         * @param text 按钮文字
         * @param listener OnClickListener
         * @return Style Dialog
         */
        public final CommonDialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            // Mirrors setPositiveButton: the text decides visibility, and a null listener still
            // allows a dismiss.
            params.negativeText = text;
            params.negativeListener = listener;
            return this;
        }

        /**
         * CommonDialog CanceledOnTouchOutside<br>
         * 
         * @return Style Dialog
         */
        public final CommonDialogBuilder setNotCanceledOnTouchOutside() {
            // Stored here and applied by create() through setCanceledOnTouchOutside; the default
            // is true.
            params.canceledOnTouchOutside = false;
            return this;
        }

        // -- end of Setters

        /** 创建Style dialog */
        public final CommonDialog create() {
            final DialogParams params = this.params;
            // Each call builds a fresh dialog, so the views are always in their layout state
            // before the toggles below.
            final CommonDialog dialog = new CommonDialog(params.context);

            // ------ 标题栏
            if (params.title != null) {
                dialog.titleArea.setVisibility(View.VISIBLE);
                dialog.titleView.setText(params.title);
            } else {
                dialog.titleArea.setVisibility(View.GONE);
            }

            // ------ 内容栏
            // 内容文字
            if (params.message != null) {
                dialog.contentView.setText(params.message);
                dialog.contentView.setVisibility(View.VISIBLE);
            } else {
                dialog.contentView.setVisibility(View.GONE);
            }

            // 内容进度条
            if (params.showProgress) {
                dialog.progressArea.setVisibility(View.VISIBLE);
            } else {
                dialog.progressArea.setVisibility(View.GONE);
            }

            // 自定义列表
            if (params.items == null && params.adapter == null) {
                dialog.listView.setVisibility(View.GONE);
            } else {
                ListView listView = dialog.listView;
                if (params.adapter == null) {
                    // The default adapter serves params.items and is written back into
                    // params.adapter, which ties it to this builder.
                    params.adapter = new BaseAdapter() {
                        @Override
                        public final int getCount() {
                            return params.items.length;
                        }

                        @Override
                        public final Object getItem(int position) {
                            return params.items[position];
                        }

                        @Override
                        public final long getItemId(int position) {
                            return position;
                        }

                        @Override
                        public final View getView(int position, View convertView, ViewGroup parent) {
                            ViewHolder holder;
                            if (convertView == null) {
                                // The row is inflated with parent for layout params but without
                                // attaching it, because the ListView adds the returned view
                                // itself.
                                convertView = params.inflater.inflate(R.layout.view_common_dialog_item, parent, false);
                                holder = new ViewHolder();
                                holder.textView = (TextView) convertView.findViewById(R.id.txtItem);
                                convertView.setTag(holder);
                            } else {
                                // A recycled row carries its ViewHolder in its tag, so no
                                // findViewById is needed on reuse.
                                holder = (ViewHolder) convertView.getTag();
                            }

                            if (params.items[position] != null) {
                                holder.textView.setText(params.items[position]);
                            }

                            return convertView;
                        }

                        final class ViewHolder {
                            TextView textView;
                        }
                    };
                }

                listView.setAdapter(params.adapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The row position is passed as the which argument before the dialog
                        // closes.
                        params.itemListener.onClick(dialog, position);
                        dialog.dismiss();
                    }
                });

                dialog.listView.setVisibility(View.VISIBLE);
            }

            // 正按钮
            dialog.positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    if (params.positiveListener != null) {
                        params.positiveListener.onClick(dialog, Dialog.BUTTON_POSITIVE);
                    }
                    // Dismiss runs whether or not a listener was set, so every button click closes
                    // the dialog.
                    dialog.dismiss();
                }
            });

            // 负按钮
            dialog.negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    if (params.negativeListener != null) {
                        params.negativeListener.onClick(dialog, Dialog.BUTTON_NEGATIVE);
                    }
                    dialog.dismiss();
                }
            });

            // 底部按钮栏
            if (params.positiveText != null && params.negativeText == null) {
                dialog.dividerLine.setVisibility(View.GONE);
                dialog.positiveButton.setVisibility(View.VISIBLE);
                dialog.positiveButton.setText(params.positiveText);
                dialog.positiveButton.setBackgroundResource(R.drawable.selector_common_dailog_btn_m);
                dialog.negativeButton.setVisibility(View.GONE);
            }
            if (params.positiveText == null && params.negativeText != null) {
                dialog.dividerLine.setVisibility(View.GONE);
                dialog.negativeButton.setVisibility(View.VISIBLE);
                dialog.negativeButton.setText(params.negativeText);
                dialog.negativeButton.setBackgroundResource(R.drawable.selector_common_dailog_btn_m);
                dialog.positiveButton.setVisibility(View.GONE);
            }
            if (params.positiveText != null && params.negativeText != null) {
                dialog.dividerLine.setVisibility(View.VISIBLE);
                dialog.positiveButton.setVisibility(View.VISIBLE);
                dialog.positiveButton.setText(params.positiveText);
                dialog.positiveButton.setBackgroundResource(R.drawable.selector_common_dailog_btn_r);
                dialog.negativeButton.setVisibility(View.VISIBLE);
                dialog.negativeButton.setText(params.negativeText);
                dialog.negativeButton.setBackgroundResource(R.drawable.selector_common_dailog_btn_l);
            }

            // Both flags default to true in DialogParams; only the setNot... setters change them.
            dialog.setCancelable(params.cancelable);
            dialog.setCanceledOnTouchOutside(params.canceledOnTouchOutside);
            // Without this check, a null listener would not be set at all, and the dialog keeps
            // whatever cancel listener it had.
            if (params.cancelListener != null) {
                dialog.setOnCancelListener(params.cancelListener);
            }

            return dialog;
        }

        /** 显示Style dialog<br/> */
        public final CommonDialog show() {
            // Returns the shown dialog so callers can keep it for updateProgress or dismiss.
            CommonDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }

    /**
     * Dialog Builder Params<br/>
     */
    static final class DialogParams {
        public final Context context;
        /**
         * Used only by the default item adapter in create() to inflate rows.
         */
        LayoutInflater inflater;
        
        // Dialog field
        public CharSequence title;
        public CharSequence message;
        public CharSequence positiveText;
        public CharSequence negativeText;

        public DialogInterface.OnClickListener positiveListener;
        public DialogInterface.OnClickListener negativeListener;
        public DialogInterface.OnClickListener itemListener;
        public DialogInterface.OnCancelListener cancelListener;

        // 进度条显示
        public boolean showProgress = false;

        // 自定义列表显示
        public CharSequence[] items;
        public ListAdapter adapter;

        public boolean cancelable = true;
        public boolean canceledOnTouchOutside = true;

        /**
         * The inflater is fetched once here from the given context, which is also used for string
         * lookups and for the dialog itself.
         */
        public DialogParams(Context context) {
            this.context = context;
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
        }
    }
}
