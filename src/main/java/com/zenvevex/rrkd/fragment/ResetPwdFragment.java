/*
 * Runs the password-reset screen. The user enters a phone number, an image captcha answer, an SMS
 * code and a new password, and the fragment posts them to a remote reset endpoint. Both network
 * calls send the shared static PhoneCodeLoginFragment.KXBTIMG token as a header, and the submit
 * path refuses to send while that token is empty. Asking for an SMS code starts a one-second
 * Handler countdown on the refresh_code label, and onDestroyView cancels and resets it. When a web
 * parameter is supplied, the results of the reset request and of exit are reported through a
 * "web2app" EventBus event.
 */
package com.zenvevex.rrkd.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvevex.rrkd.R;
import com.zenvevex.rrkd.base.BaseActivity;
import com.zenvevex.rrkd.base.BaseApplication;
import com.zenvevex.rrkd.http.CustomCallBack;
import com.zenvevex.rrkd.http.Models.LoginModel;
import com.zenvevex.rrkd.http.Models.MyMessageEvent;
import com.zenvevex.rrkd.http.Models.SmsModel;
import com.zenvevex.rrkd.http.okhttp.OkHttpUtils;
import com.zenvevex.rrkd.listener.OnFragmentInteractionListener;
import com.zenvevex.rrkd.manager.UserDataManage;
import com.zenvevex.rrkd.services.InitService;
import com.zenvevex.rrkd.utils.LogUtils;
import com.zenvevex.rrkd.utils.StringUtils;
import com.zenvevex.rrkd.utils.ToastUtil;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;

public class ResetPwdFragment extends Fragment implements View.OnClickListener {
    /**
     * Key under which newInstance stores webParam in the arguments bundle and onCreate reads it
     * back.
     */
    private static final String ARG_WEB_PARAM = "param1";
    /**
     * Null or empty means the normal in-app flow. Non-empty means the web-launched flow, which
     * locks the phone field and turns on EventBus reporting.
     */
    private String mWebParam;

    /**
     * Set in onAttach and cleared in onDetach, so onButtonPressed skips the callback while the
     * fragment is detached.
     */
    private OnFragmentInteractionListener mListener;

    EditText phone_num_text;
    EditText img_code_text;
    EditText phone_code_text;
    EditText new_pwd_text;

    ImageView exit;
    ImageView im_code;
    TextView refresh_code;
    ImageView reset_pwd_btn;

    /**
     * Shared by runnable, which decrements it on each tick, and onDestroyView, which restores it
     * to 60.
     */
    private int second = 60; // 倒计时60秒

    public ResetPwdFragment() {
        // Required empty public constructor
    }

    /**
     * Passing any non-empty webParam switches the fragment into the web-launched mode. The
     * no-argument factory leaves mWebParam null.
     */
    public static ResetPwdFragment newInstance(String webParam) {
        ResetPwdFragment fragment = new ResetPwdFragment();
        Bundle args = new Bundle();
        args.putString(ARG_WEB_PARAM, webParam);
        // The mode goes through the arguments bundle rather than a field because arguments survive
        // fragment recreation, and onCreate reads it back from there.
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * No arguments bundle is set, so onCreate leaves mWebParam null and the fragment runs in the
     * normal mode.
     */
    public static ResetPwdFragment newInstance() {
        return new ResetPwdFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The guard covers the no-argument factory, which sets no bundle.
        if (getArguments() != null) {
            mWebParam = getArguments().getString(ARG_WEB_PARAM);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reset_pwd, container, false);
        initView(view);
        initData();
        return view;
    }

    private void initData() {
        // Loads the captcha into im_code. The submit handler treats an empty KXBTIMG as a missing
        // captcha and calls this same loader again, so the image and the token go together.
        PhoneCodeLoginFragment.loadCodeImage(getContext(), im_code);
    }

    private void initView(View view) {

        phone_num_text = view.findViewById(R.id.phone_num_text);
        img_code_text = view.findViewById(R.id.img_code_text);
        phone_code_text = view.findViewById(R.id.phone_code_text);
        new_pwd_text = view.findViewById(R.id.new_pwd_text);

        exit = view.findViewById(R.id.exit);
        im_code = view.findViewById(R.id.im_code);
        refresh_code = view.findViewById(R.id.refresh_code);
        reset_pwd_btn = view.findViewById(R.id.reset_pwd_btn);

        // All four views share this fragment's onClick, which dispatches on the view id.
        reset_pwd_btn.setOnClickListener(this);
        refresh_code.setOnClickListener(this);
        im_code.setOnClickListener(this);
        exit.setOnClickListener(this);

        // With mWebParam set, the phone number comes from the stored user and cannot be edited.
        // Otherwise the field starts empty and is editable.
        if (!StringUtils.isEmpty(mWebParam)) {
            phone_num_text.setText(UserDataManage.getPhone());
            phone_num_text.setEnabled(false);
        } else {
            phone_num_text.setText("");
            phone_num_text.setEnabled(true);
        }

        phone_num_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Move on to the image code once a full 11-digit phone number is entered
                if (editable.toString().length() == 11) {
                    img_code_text.requestFocus();
                }
            }
        });


    }

    /**
     * Hands the clicked view to the host activity, which decides what follows, such as closing
     * this screen.
     */
    public void onButtonPressed(View view) {
        if (mListener != null) {
            mListener.onFragmentInteraction(view);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            // The fragment cannot report clicks without the listener, so attaching to any other
            // context fails at once.
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removing the pending tick stops the runnable from touching refresh_code after the view
        // is gone. Resetting second makes a recreated view start a fresh 60-second count.
        handler.removeCallbacks(runnable);
        second = 60;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Checks run in field order and stop at the first empty field, showing a single toast.
            // Whitespace-only input counts as empty because of trim. The image code is only
            // checked for presence here and is not sent with the reset request.
            case R.id.reset_pwd_btn:
                String phone = phone_num_text.getText().toString().trim();
                String code = phone_code_text.getText().toString().trim();
                String pwd = new_pwd_text.getText().toString().trim();
                if (phone.length() == 0) {
                    ToastUtil.showShort("手机号码不能为空");
                    break;
                }
                if (img_code_text.getText().toString().trim().length() == 0) {
                    ToastUtil.showShort("图片验证码不能为空");
                    break;
                }
                if (code.length() == 0) {
                    ToastUtil.showShort("短信验证码不能为空");
                    break;
                }
                if (pwd.length() == 0) {
                    ToastUtil.showShort("新密码不能为空");
                    break;
                }

                // Even with every field filled, a missing captcha token aborts the submit: a new
                // image is requested and the user has to tap again.
                if (StringUtils.isEmpty(PhoneCodeLoginFragment.KXBTIMG)) {
                    PhoneCodeLoginFragment.loadCodeImage(getContext(), im_code);
                    ToastUtil.showShort("图片验证码错误，请重试！");
                    break;
                }
                getReqData(phone, code, pwd);
                break;


            // refresh_code doubles as the send-SMS button. It needs both the phone number and the
            // image code because getPhoneCode sends the captcha answer with the request.
            case R.id.refresh_code:
                String imgphone = phone_num_text.getText().toString().trim();
                String img_code = img_code_text.getText().toString().trim();
                if (imgphone.length() == 0) {
                    ToastUtil.showShort("手机号码不能为空");
                    break;
                }
                if (img_code_text.getText().toString().trim().length() == 0) {
                    ToastUtil.showShort("图片验证码不能为空");
                    break;
                }
                getPhoneCode(imgphone, img_code);
                break;
            // Tapping the image replaces the captcha and its token.
            case R.id.im_code:
                PhoneCodeLoginFragment.loadCodeImage(getContext(), im_code);
                break;
            case R.id.exit:
                // In web mode, cancelling is posted as code -1 before the host is told about the
                // click, so the web side learns that no reset happened.
                if(!StringUtils.isEmpty(mWebParam)){
                    MyMessageEvent myMessageEvent = new MyMessageEvent();
                    myMessageEvent.setType("web2app");
                    myMessageEvent.setCode(-1);
                    myMessageEvent.setString("用户取消操作");
                    EventBus.getDefault().post(myMessageEvent);
                }
                onButtonPressed(v);
                break;
            default:
                break;
        }
    }

    private void getReqData(String phone, String code, String pwd) {
        // One event is created per request and filled in by whichever callback runs. Only its type
        // is fixed here.
        final MyMessageEvent myMessageEvent = new MyMessageEvent();
        myMessageEvent.setType("web2app");
        // Sends the phone, SMS code and new password as form parameters, plus the captcha token
        // header. The reply is delivered as a LoginModel to the callbacks below.
        OkHttpUtils
                .post()
                .url("https://service.example/index/resetPwd")
                .addHeader("KXBTIMG", PhoneCodeLoginFragment.KXBTIMG)
                .addParams("mobile", phone)
                .addParams("smsCode", code)
                .addParams("newPwd", pwd)
                .build()
                .execute(new CustomCallBack<LoginModel>() {

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // Ends up here on request failure. In normal mode the user only sees the
                        // toast and stays on the screen to retry.
                        LogUtils.i("AAA>>>onError", e.getMessage());
                        ToastUtil.showShort("重置失败！" + e.getMessage());
                        if (!StringUtils.isEmpty(mWebParam)) {
                            myMessageEvent.setCode(-1);
                            myMessageEvent.setString("重置失败," + e.getMessage());
                            EventBus.getDefault().post(myMessageEvent);
                            // The callback can arrive after the fragment has left its activity,
                            // when getActivity() returns null. The guard avoids calling finish on
                            // null.
                            if (getActivity() != null) {
                                ResetPwdFragment.this.getActivity().finish();
                            }
                        }
                    }

                    @Override
                    public void onResponse(LoginModel response) {
                        LogUtils.i("AAA>>>onResponse", response.toString());
                        try {
                            String status = response.getStatus();
                            // A missing status counts the same as "0", that is, success. Any other
                            // value is a rejection, and its msg is shown and, in web mode,
                            // reported.
                            if (StringUtils.isEmpty(status) || status.equals("0")) {
                                if (response.getData() != null) {
                                    // The returned vid is stored through UserDataManage before a
                                    // location upload is started. Both steps are skipped when the
                                    // response has no data.
                                    String vid = response.getData().getVid();
                                    UserDataManage.setVidKey(vid);
                                    InitService.uploadLocation(BaseApplication.getContext());
                                }
                                ToastUtil.showShort("重置成功！");
                                if (getActivity() != null) {
                                    ((BaseActivity) getActivity()).checkPermissions();
                                }
                                // A non-empty mWebParam marks the web-launched flow. Only then is a
                                // "web2app" event posted (code 0 for success, -1 otherwise) and
                                // the host activity finished.
                                if (!StringUtils.isEmpty(mWebParam)) {
                                    myMessageEvent.setCode(0);
                                    myMessageEvent.setString("重置成功！");
                                    EventBus.getDefault().post(myMessageEvent);
                                    if (getActivity() != null) {
                                        ResetPwdFragment.this.getActivity().finish();
                                    }
                                }
                            } else {
                                String error_msg = response.getMsg();
                                ToastUtil.showShort(error_msg);
                                if (!StringUtils.isEmpty(mWebParam)) {
                                    myMessageEvent.setCode(-1);
                                    myMessageEvent.setString(error_msg);
                                    EventBus.getDefault().post(myMessageEvent);
                                    if (getActivity() != null) {
                                        ResetPwdFragment.this.getActivity().finish();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Countdown tick. Example: the first tick runs at once and moves second from 60 to 59, showing
     * "59" and rescheduling itself one second later. On the 60th tick second reaches 0, so the
     * label resets, second returns to 60 and the button is clickable again.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            second--;
            if (second <= 0) {
                refresh_code.setText("获取验证码");
                second = 60;
                // Restoring clickability is the only thing that re-enables SMS requests after a
                // countdown.
                refresh_code.setClickable(true);
                handler.removeCallbacks(runnable);
            } else {
                refresh_code.setText(second + "");
                // Keeping the label unclickable while counting blocks a second SMS request and
                // stops a second runnable chain from starting.
                refresh_code.setClickable(false);
                handler.postDelayed(runnable, 1000);
            }
        }
    };


    /**
     * Handler() binds to the Looper of the thread that constructs the fragment. Because runnable
     * changes views, that has to be the UI thread.
     */
    Handler handler = new Handler();

    /**
     * Asks the server to send an SMS code to the phone, passing the typed captcha answer with the
     * KXBTIMG header.
     */
    private void getPhoneCode(String phone, String imgCode) {
        OkHttpUtils
                .post()
                .url("https://service.example/index/sendsms")
                .addHeader("KXBTIMG", PhoneCodeLoginFragment.KXBTIMG)
                .addParams("mobile", phone)
                .addParams("imgCode", imgCode)
                .build()
                .execute(new CustomCallBack<SmsModel>() {

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // A new captcha is loaded after every attempt, failed or not, so the user
                        // types a fresh image code before trying again.
                        PhoneCodeLoginFragment.loadCodeImage(getContext(), im_code);
                        ToastUtil.showShort("验证码发送失败！" + e.getMessage());
                    }

                    @Override
                    public void onResponse(SmsModel response) {
                        PhoneCodeLoginFragment.loadCodeImage(getContext(), im_code);
                        try {
                            String status = response.getStatus();
                            if (StringUtils.isEmpty(status) || status.equals("0")) {
                                // post rather than postDelayed runs the first tick right away, so
                                // the label switches to "59" as soon as the send succeeds.
                                handler.post(runnable);
                                ToastUtil.showShort("验证码发送成功！");
                            } else {
                                String error_msg = response.getMsg();
                                ToastUtil.showShort(error_msg);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }
}
