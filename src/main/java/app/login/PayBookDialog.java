/*
 * Shows a modal dialog that lists the user's paid records from a server JSON array and lets the
 * user pick one to log in with. The constructor turns each valid row into a BookEntry, binds the
 * list through BookAdapter and wires the buttons; show4 then sizes and shows the window.
 * BookItemClickListener marks one entry as selectedBook. The login button reads that entry, works
 * out whether its due date is still ahead and passes it to MainActivity.openBook before closing
 * the dialog.
 */
package app.login;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.brineria.czyydct.MainActivity;
import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;

/**
 * 用户登录显示付费记录对话框
 */
public class PayBookDialog {
    public Context context;
    public Dialog dialog;
    public View view;
    public LayoutInflater inflater;

    /**
     * Created only when there is at least one record; stays null otherwise.
     */
    public BookAdapter adapter;
    public ArrayList<BookEntry> books; // open book list
    /**
     * Set by BookItemClickListener; null until the user taps an allowed row.
     */
    public BookEntry selectedBook; // selected open book information
    /**
     * True when at least one row passed the keyId/userId filter; it gates both the list setup and
     * the login action.
     */
    public boolean hasRecords;

    @SuppressLint("InflateParams")
    public PayBookDialog(final Context context, final JSONArray arrayOpenBook) {
        this.context = context;
        dialog = new Dialog(context, R.style.DialogTools);
        inflater = LayoutInflater.from(context);
        view = inflater.inflate(R.layout.dialog_selectuser,null);

        selectedBook = null;
        Button btLogin = (Button)view.findViewById(R.id.btLogin);
        btLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Login goes ahead only with at least one record and a tapped row; otherwise a
                // toast reports the failure, and either way the dialog closes below.
                if( hasRecords && selectedBook != null ){
                    // MainActivity is looked up in MainApp.activityStack under its class name; if
                    // it is absent, nothing is opened but the dialog still closes.
                    MainActivity outer = (MainActivity)MainApp.activityStack.get("com.brineria.czyydct.MainActivity");
                    if( outer != null ){
                        SimpleDateFormat formatter;
                        Date dateDue = null;
                        boolean availExpire = false;
                        // day is usually already shortened to yyyy-MM-dd by the constructor.
                        // SimpleDateFormat.parse(String) ignores text after the pattern, so a full
                        // timestamp also parses here, to midnight of its date; the second pattern
                        // is tried only when this one yields null.
                        formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                        try {
                            dateDue = formatter.parse(selectedBook.day);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        if( dateDue == null ){
                            formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                            try {
                                dateDue = formatter.parse(selectedBook.day);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                        if( dateDue != null ){
                            Date curDate = new Date();
                            // availExpire is true only when the due date is strictly later than
                            // now. For example, a day of 2019-07-08 read after that midnight gives
                            // false, and an unparseable day also gives false.
                            if( dateDue.getTime() > curDate.getTime() ){
                                availExpire = true;
                            }
                        }
                        outer.openBook(selectedBook.userId, selectedBook.status, selectedBook.bookName, selectedBook.grade, availExpire);
                    }

                }else{
                    Toast.makeText(context, "您没有选择付费记录，登录失败。", Toast.LENGTH_LONG).show();
                }
                if( dialog != null && dialog.isShowing() ){
                    dialog.dismiss();
                }
            }
        });
        Button btCancel = (Button)view.findViewById(R.id.btCancel);
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if( dialog != null && dialog.isShowing() ){
                    dialog.dismiss();
                }
            }
        });
        // Each element of arrayOpenBook is itself an array in the fixed order keyId, userId,
        // status, bookName, grade, day, deviceId, authLevel; missing values fall back to 0 or an
        // empty string.
        books = new ArrayList<>();
        if( arrayOpenBook != null ) {
            for( int i=0; i < arrayOpenBook.length(); i++ ){
                JSONArray array = arrayOpenBook.optJSONArray(i);
                int keyId = array.optInt(0, 0);
                int userId = array.optInt(1, 0);
                int status = array.optInt(2, 0);
                String bookName = array.optString(3, "");
                String grade = array.optString(4, "");
                String day = array.optString(5, "");
                String deviceId = array.optString(6, "");
                int authLevel = array.optInt(7, 0);

                // Rows whose keyId or userId is missing or not positive are dropped; keyId is used
                // only for this check and is not stored.
                if( keyId > 0 && userId > 0 ) {
                    // 返回的时间格式：2019-07-08 14:00:00
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    Date dateDue;
                    // A server time such as 2019-07-08 14:00:00 becomes 2019-07-08 for display; if
                    // parsing fails, dayForShow stays empty and the raw string is kept below.
                    String dayForShow = "";
                    try {
                        dateDue = formatter.parse(day);
                        if( dateDue != null ){
                            formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                            dayForShow = formatter.format(dateDue);
                        }

                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    BookEntry book = new BookEntry();
                    book.userId = userId;
                    book.status = status;
                    book.bookName = bookName;
                    book.grade = grade;
                    if( TextUtils.isEmpty(dayForShow)) {
                        book.day = day; // 如果没返回截期时间，不做截断，按服务器的显示
                    }else{
                        book.day = dayForShow;
                    }
                    book.authLevel = authLevel;
                    book.deviceId = deviceId;
                    books.add(book);
                }
            }
        }
        // With no usable rows, the title is replaced by a notice, no adapter or header is set up,
        // and the login button will only show the failure toast.
        if( books.size() <= 0 ){
            TextView tvTitle = view.findViewById(R.id.tvTitle);
            tvTitle.setText("您没有付费记录，无需重新登录。");
            hasRecords = false;
        }else{
            hasRecords = true;
        }
        if( hasRecords ) {
            ListView lvBook = view.findViewById(R.id.lvPayBook);
            LayoutInflater factory = LayoutInflater.from(context);
            View vHead = factory.inflate(R.layout.item_paydata_head, null);
            // The header is added as non-selectable, so list positions are one higher than the
            // books index; BookItemClickListener subtracts 1 to compensate.
            lvBook.addHeaderView(vHead, null, false);
            adapter = new BookAdapter(books);
            lvBook.setAdapter(adapter);
            lvBook.setOnItemClickListener(new BookItemClickListener());
        }
    }
    /**
     * Must be called after the constructor to display the dialog. The window is sized from
     * MainApp's screen size, e.g. 1080 x 1920 gives 972 x 1152. setCancelable(false) means back
     * press or an outside touch does not close it, which leaves only the two buttons.
     */
    public void show4(){
        if( dialog != null && dialog.getWindow() != null ) {
            dialog.getWindow().setContentView(view);
            dialog.getWindow().setLayout(
                    (int) (MainApp.screenWidth * 0.9),
                    (int) (MainApp.screenHeight * 0.6)
            ); // 此影响内容导致view布局
            dialog.setCancelable(false);
            dialog.getWindow().setDimAmount(0.7f);
            dialog.show();
        }
    }
    public class BookItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            int nIdx = position - 1; // 点击的项目索引，列表有自定义头
            // Position 0 is the header and gives -1, which this range check ignores; position 1
            // maps to books[0].
            if (nIdx < books.size() && nIdx >= 0) {
                final BookEntry book = books.get(nIdx);
                // Entries with authLevel 2 or more that are bound to another device id cannot be
                // chosen; the same rule disables their radio button in BookAdapter.getView.
                if( book.authLevel >= 2 && !MainApp.deviceId.equals(book.deviceId) ){
                    String alert = "本应用按设备授权，您已经在太多设备上重新登录此账号，请使用您购买本应用的设备登录。";
                    Toast.makeText(context, alert, Toast.LENGTH_LONG).show();
                }else {
                    // Clearing every flag before setting the tapped one keeps at most one entry
                    // selected, and notifyDataSetChanged redraws the radio buttons to match.
                    for (int i = 0; i < books.size(); i++) {
                        BookEntry otherBook = books.get(i);
                        otherBook.selected = false;
                    }
                    book.selected = true;
                    selectedBook = book;
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * 付费记录列表适配器
     */
    public class BookAdapter extends BaseAdapter {
        /**
         * Holds the same list instance as the outer books field, so selection flags set by the
         * click listener show up on the next redraw.
         */
        public final ArrayList<BookEntry> books;
        public int selectedPosition = -1;

        public BookAdapter(final ArrayList<BookEntry> books) {
            super();
            this.books = books;
        }

        @Override
        public int getCount() {
            return books.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses rows through the ViewHolder stored in the view tag, so findViewById runs only
         * when a row is first inflated.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_paydata, parent, false);
                holder = new ViewHolder();
                holder.checkBox = convertView.findViewById(R.id.rbSelect);
                holder.bookNameText = convertView.findViewById(R.id.tvBookName);
                holder.dayText = convertView.findViewById(R.id.tvDay);
                holder.gradeText = convertView.findViewById(R.id.tvGrade);
                holder.userIdText = convertView.findViewById(R.id.tvUserID);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // 允许点击，只是高亮显示，再按确定按钮，关闭选择用户界面，并加载选中的用户内容。
            // 当前点击行高亮显示(按下和释放)
            if( selectedPosition == position ) {
                convertView.setBackgroundResource(R.drawable.shape_wordquestion);
            }else{
                convertView.setBackgroundResource(0);
            }

            final BookEntry book = books.get(position);
            // Checked state is set from the entry on every bind, because a recycled row still
            // carries the previous row's state.
            holder.checkBox.setChecked(book.selected);
            if( book.authLevel >= 2 && !MainApp.deviceId.equals(book.deviceId) ){
                holder.checkBox.setEnabled(false);
            }
            holder.userIdText.setText(String.valueOf(book.userId));
            holder.gradeText.setText(book.grade);
            holder.dayText.setText(book.day);
            holder.bookNameText.setText(book.bookName);

            return convertView;
        }
        public class ViewHolder {
            public RadioButton checkBox;
            public TextView userIdText, gradeText, dayText, bookNameText;
        }
    }

    /**
     * 付费记录
     */
    public static class BookEntry {
        public boolean selected;
        public int userId;
        public int status;
        public String bookName;
        public String grade;
        public String day;
        public String deviceId;
        public int authLevel;

        /**
         * A new entry starts unselected with zeros and empty strings; the constructor overwrites
         * every field except selected.
         */
        public BookEntry() {
            selected = false;
            userId = 0;
            status = 0;
            bookName = "";
            grade = "";
            day = "";
            deviceId = "";
            authLevel = 0;
        }
    }
}
