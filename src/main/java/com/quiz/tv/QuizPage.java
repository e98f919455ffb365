/*
 * Builds one self-contained HTML page, with inline CSS and script, that runs a multiple-choice
 * quiz inside a WebView. It has two layouts: a TV layout driven by focus and arrow keys, and a
 * touch layout with a single scrolling column. All public build overloads funnel into
 * buildInternal, which sizes fonts and spacing from the window size and then appends js(), which
 * injects the question batch and settings as script globals. The script keeps quiz state in
 * globals and renders one question at a time. It talks to the host only through an optional
 * window.AndroidQuizBridge object, with every call guarded so the page still runs when the bridge
 * is absent.
 */
package com.quiz.tv;

/**
 * 生成答题 WebView 内嵌网页（自包含 HTML+JS）。
 * 注意：本类里 JS 为避免多层字符串转义，尽量保持简单。
 */
public class QuizPage {

    /** 通用入口：不传窗口尺寸时使用 device-width 自适应 viewport。 */
    public static String build(String batchJson, int need, int count,
                               String level, int difficulty) {
        // Passes 0×0 and no ads, so the page uses the TV layout with a device-width viewport and
        // the fixed fallback sizes.
        return build(batchJson, need, count, level, difficulty, 0, 0, false);
    }

    /**
     * 触屏/手机专用入口：选项单列竖排、页面可纵向滚动，
     * 不显示方向键提示，fit() 缩放不生效。
     */
    public static String buildTouch(String batchJson, int need, int count,
                                    String level, int difficulty,
                                    int winW, int winH, boolean showAds) {
        // The only entry that sets touchMode to true, so it is the only way to get the
        // single-column, scrollable layout without the key hint.
        return buildInternal(batchJson, need, count, level, difficulty, winW, winH, showAds, true);
    }

    /**
     * 带窗口尺寸（像素）的 TV 入口，不显示广告。
     */
    public static String build(String batchJson, int need, int count,
                               String level, int difficulty, int winW, int winH) {
        // Same TV layout as the eight-argument overload, with ads forced off.
        return build(batchJson, need, count, level, difficulty, winW, winH, false);
    }

    /**
     * TV 端自适应入口（带 showAds 参数）。
     */
    public static String build(String batchJson, int need, int count,
                               String level, int difficulty, int winW, int winH,
                               boolean showAds) {
        // TV path: touchMode false keeps the 2-column grid, the hint line and the fit() scaling.
        return buildInternal(batchJson, need, count, level, difficulty, winW, winH, showAds, false);
    }

    /**
     * Computes the viewport and the size metrics, picks the mode-specific CSS, then concatenates
     * the full document. The element ids written here (meta, hint, body, foot, adbox, adclose,
     * adslot) are exactly the ones the injected script looks up, so renaming one side breaks the
     * other.
     */
    private static String buildInternal(String batchJson, int need, int count,
                                        String level, int difficulty,
                                        int winW, int winH, boolean showAds,
                                        boolean touchMode) {
        // winW/winH 都大于 0 时锁死 viewport 尺寸，否则使用 device-width 自适应 viewport。
        String viewport = (winW > 0 && winH > 0)
                ? ("width=" + winW + ",height=" + winH + ",initial-scale=1,user-scalable=no")
                : "width=device-width,initial-scale=1";
        /*
         * 字号与间距：随窗口宽高自适应。
         * 若未传入尺寸，退回一组固定值。
         */
        int base = winW > 0 ? winW / 18 : 24;
        // Sizes follow integer division of the window, e.g. 1920×1080 gives base 106, big 60,
        // small max(11, 41) = 41 and space 27. With no size given they fall back to 24, 24, 18 and
        // 12.
        int big = winH > 0 ? winH / 18 : 24;
        // The floor of 11 keeps meta and ad text readable on narrow windows, e.g. a width of 400
        // gives 400/46 = 8, which is raised to 11.
        int small = winW > 0 ? Math.max(11, winW / 46) : 18;
        int space = winH > 0 ? winH / 40 : 12;
        // Assigned in both branches below, so each is definite before the HTML concatenation.
        String optsCss, optCss, focusCss, wrapCss, bodyCss;

        // Touch mode stacks the options and lets the whole page scroll; the TV branch instead
        // fixes the page to 100vh and scrolls only inside #body.
        if (touchMode) {
            // 触屏：选项单列竖排，整页纵向滚动，便于手指点选
            optsCss = ".opts{display:block;margin:0 0 " + space + "px 0}";
            // The floors (border 2px, padding 14px, min-height 56px) keep options tappable even
            // with the fallback sizes, where base/14 is only 1. base * 0.85 is a double, so the px
            // value may carry a fraction.
            optCss = ".opt{background:#1b3a5c;border:" + Math.max(2, base / 14) + "px solid #2a5580;"
                    + "border-radius:" + space + "px;padding:" + Math.max(14, space) + "px " + space
                    + "px;font-size:" + base * 0.85 + "px;text-align:center;transition:.15s;"
                    + "min-height:56px;line-height:1.5;margin-bottom:" + Math.max(10, space / 2)
                    + "px;-webkit-tap-highlight-color:transparent;user-select:none;cursor:pointer}";
            // Touch focus only outlines the option, with no scaling, because options are a
            // full-width column.
            focusCss = ".opt.focus{outline:" + Math.max(3, base / 14) + "px solid #ffd166;"
                    + "outline-offset:2px;background:#2a5580}";
            // No fixed height here, so the body's overflow-y:auto does the scrolling.
            wrapCss = ".wrap{width:92%;max-width:92%;margin:0 auto;padding:" + (space / 2) + "px 0}";
            // min-height 100vh keeps the page background covering short content; the bottom
            // padding leaves room below the last option.
            bodyCss = "body{display:block;height:auto;min-height:100vh;overflow-y:auto;overflow-x:hidden;"
                    + "-webkit-overflow-scrolling:touch;cursor:pointer;padding:0 0 24px 0}";
        } else {
            // TV 焦点模式：2 列网格，选项文字可折行
            optsCss = ".opts{display:grid;grid-template-columns:1fr 1fr;gap:" + (space / 2)
                    + "px;align-content:start}";
            // Wrapping rules let long option text break anywhere instead of overflowing a
            // half-width grid cell.
            optCss = ".opt{background:#1b3a5c;border:" + (base / 12) + "px solid #2a5580;"
                    + "border-radius:" + space + "px;padding:" + space + "px;font-size:" + base * 0.85
                    + "px;text-align:center;transition:.15s;"
                    + "white-space:normal;word-break:break-word;overflow-wrap:anywhere}";
            // The 1.04 scale makes the focused cell visible from a distance; the 3px offset keeps
            // the outline clear of the neighbouring cell.
            focusCss = ".opt.focus{outline:6px solid #ffd166;outline-offset:3px;"
                    + "background:#2a5580;transform:scale(1.04)}";
            // TV 下页面竖向铺满整个窗口；#body 放不下时纵向滚动，.inner 在其中垂直居中。
            wrapCss = ".wrap{width:88%;max-width:88%;height:100vh;display:flex;flex-direction:column;"
                    + "padding:" + (space / 2) + "px 0;box-sizing:border-box}"
                    + "#body{flex:1 1 auto;display:flex;flex-direction:column;min-height:0;overflow-y:auto;overflow-x:hidden;"
                    + "-webkit-overflow-scrolling:touch}"
                    + "#body>.inner{margin:auto 0;width:100%;flex:0 0 auto}"
                    + ".head{flex:0 0 auto}.foot{flex:0 0 auto}";
            // overflow hidden on body means TV scrolling only happens inside #body, which
            // edgeScroll relies on. cursor:none hides the pointer.
            bodyCss = "body{display:flex;align-items:stretch;justify-content:center;height:100vh;overflow:hidden;cursor:none}";
        }

        // Without a window height, .q's min-height (winH/12) becomes 0 and .adslot falls back to
        // 90px. The #hint div exists only in TV mode, matching meta(), which writes to it only
        // then.
        return "<!DOCTYPE html>\n"
                + "<html lang=\"zh-CN\"><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"" + viewport + "\">"
                + "<title>数学小挑战</title><style>*{box-sizing:border-box;margin:0;padding:0}"
                + "html,body{background:#0d1b2a;color:#fff;font-family:\"Microsoft YaHei\",sans-serif;margin:0;padding:0;width:100%}"
                + bodyCss + wrapCss + (touchMode ? "" : ".wrap{transform-origin:top center;}")
                + ".head{display:flex;justify-content:space-between;"
                + "align-items:center;margin-bottom:" + space + "px;flex-wrap:wrap;gap:" + (space / 3) + "px}"
                + ".title{font-size:" + big + "px;font-weight:bold;color:#ffd166}"
                + ".meta{font-size:" + small + "px;color:#8ecae6;white-space:normal;word-break:break-word;overflow-wrap:anywhere}"
                + ".hint{color:#ffd166;white-space:nowrap;margin-top:" + (space / 3) + "px}"
                + ".q{font-size:" + base + "px;line-height:1.45;margin:" + space
                + "px 0 " + space + "px;min-height:" + (winH / 12)
                + "px;white-space:normal;word-break:break-word;overflow-wrap:anywhere}"
                + optsCss + optCss + focusCss + ".opt.picked{background:#23486b;color:#fff;border-color:#ffd166}"
                + ".foot{margin-top:" + (space * 2) + "px;font-size:" + (1.1 * small)
                + "px;color:#7f9ab5}.bar{height:" + Math.max(10, space / 2)
                + "px;background:#1b3a5c;border-radius:6px;margin-top:" + space + "px}"
                + ".bar>div{height:" + Math.max(10, space / 2) + "px;background:#06d6a0;border-radius:6px;transition:.3s}"
                + ".done{text-align:center;font-size:" + (base * (touchMode ? 1.05 : 0.95)) + "px;line-height:"
                + (touchMode ? "1.9" : "1.45") + "}.btn{display:inline-block;background:#06d6a0;color:#0d1b2a;"
                + "padding:" + (touchMode ? Math.max(16, space * 2) : Math.round(space * 1.2)) + "px "
                + (touchMode ? Math.max(28, space * 4) : (space * 3)) + "px;border-radius:12px;font-size:"
                + (touchMode ? base * 0.90 : base * 0.75) + "px;margin-top:"
                + (touchMode ? (space * 2) : space) + "px;"
                + (touchMode ? "min-height:52px;line-height:1.4;-webkit-tap-highlight-color:transparent;cursor:pointer" : "")
                + "}"
                // 广告区：默认隐藏，showAd() 时显示；关闭按钮绝对定位到右上角
                + ".adbox{display:none;flex:0 0 auto;margin-top:" + space + "px;border:" + Math.max(2, small / 8)
                + "px solid #2a5580;border-radius:" + space + "px;background:#16283a;position:relative;padding:" + small + "px}"
                + ".adhead{font-size:" + small + "px;color:#b0bec5}"
                + ".adclose{position:absolute;right:" + small + "px;top:" + small + "px;background:#ffd166;color:#0d1b2a;padding:"
                + (touchMode ? Math.max(10, small) : Math.round(0.75 * small)) + "px "
                + (touchMode ? Math.max(14, small) : Math.round(1.4 * small)) + "px;border-radius:8px;font-size:"
                + (touchMode ? small : Math.round(small * 1.15)) + "px;font-weight:bold;"
                + (touchMode
                        ? "min-height:40px;display:inline-flex;align-items:center;-webkit-tap-highlight-color:transparent;cursor:pointer"
                        : "line-height:1.2;")
                + "}.adclose.sel{outline:4px solid #ffffff;outline-offset:2px;box-shadow:0 0 0 8px rgba(255,209,102,.45)}"
                + ".adslot{height:" + (winH > 0 ? winH / 10 : 90) + "px;margin-top:" + (small / 2) + "px}"
                + "</style></head><body>"
                + "<div class=\"wrap\"><div class=\"head\"><div class=\"title\">观学宝</div>"
                + "<div style=\"text-align:right\"><div class=\"meta\" id=\"meta\"></div>"
                + (touchMode ? "" : "<div class=\"hint\" id=\"hint\"></div>")
                + "</div></div>"
                + "<div id=\"body\"><div class=\"q\">正在准备题目…</div></div>"
                + "<div class=\"foot\" id=\"foot\"></div>"
                + "<div class=\"adbox\" id=\"adbox\"><div class=\"adhead\">广告</div>"
                + "<div class=\"adclose\" id=\"adclose\" onclick=\"closeAd()\">✕ 关闭广告</div>"
                + "<div class=\"adslot\" id=\"adslot\"></div></div>"
                + "</div>"
                + "<script>\n"
                + js(batchJson, need, count, level, difficulty, showAds, touchMode)
                + "</script></body></html>";
    }

    /** 拼出答题页 body 内的 JS（把批次和参数注入）。 */
    private static String js(String batchJson, int need, int count,
                             String level, int difficulty, boolean showAds, boolean touchMode) {
        // Emits globals first and calls loadQs() last, so every variable is already assigned when
        // the first question renders.
        StringBuilder sb = new StringBuilder();
        // 批次 JSON 以字符串字面量嵌入，再由 JSON.parse 解析
        sb.append("var BATCH=JSON.parse(").append(jsString(String.valueOf(batchJson))).append(");\n");
        // Numbers are written as bare literals; LEVEL below goes through jsString because it is
        // arbitrary text.
        sb.append("var NEED=").append(need).append(";\n");
        sb.append("var COUNT=").append(count).append(";\n");
        sb.append("var LEVEL=").append(jsString(String.valueOf(level))).append(";\n");
        sb.append("var DIFF=").append(difficulty).append(";\n");
        // Shared quiz state. qs is the current question slice and idx the shown question. right
        // and answered are counters, and focusIdx is the focused option. locked is set by pick for
        // 1100ms, during which clicks and keys are ignored; after that delay pick calls finish
        // once right reaches NEED, otherwise advances idx and renders.
        sb.append("var qs=[],idx=0,right=0,answered=0,focusIdx=0,locked=false;\n");
        sb.append("var ADS=").append(showAds ? "true" : "false").append(";\n");
        // Result-page focus: 0 means the retry button, 1 means the ad close button.
        sb.append("var rFocus=0;\n");
        // Maps an option index to a letter, e.g. 0 to A and 2 to C; an undefined index also gives
        // A.
        sb.append("function LBL(i){return String.fromCharCode(65+(i||0));}\n");
        // Replaces & first so the entities added by the later replacements are not escaped a
        // second time.
        sb.append("function esc(s){return String(s).replace(/&/g,'&amp;').replace(/</g,'&lt;').replace(/>/g,'&gt;').replace(/\"/g,'&quot;');}\n");
        // Written via innerHTML, so LEVEL passes through esc; COUNT, NEED and DIFF are already
        // numeric literals.
        sb.append("function meta(){document.getElementById('meta').innerHTML='共 '+COUNT+' 题 · 答对 '+NEED+' 题放行 · '+esc(LEVEL)+' · 难度'+DIFF;")
                .append(touchMode ? "}\n" : "document.getElementById('hint').textContent='方向键移动 · OK 确认 · 数字键 1-4 直选';}\n");
        // Takes the first COUNT questions, so a shorter batch just yields fewer questions. It
        // resets the counters and is used both at startup and by retry.
        sb.append("function loadQs(){qs=BATCH.slice(0,COUNT);idx=0;right=0;answered=0;meta();render();}\n");
        // Calls finish once idx runs past the last question, whether or not NEED was reached. The
        // footer shows paintProgress(answered), e.g. 2 answered of 5 gives 40%, and it falls back
        // to COUNT when qs is empty. Click handlers are rebound on the fresh option elements, and
        // focus returns to the first option.
        sb.append("function render(){")
                .append("if(idx>=qs.length){return finish();}")
                .append("var q=qs[idx];")
                .append("var body=document.getElementById('body');")
                // 题号、主题与题干在同一块里，下面是选项
                .append("body.innerHTML=")
                .append("'<div class=\"inner\"><div class=\"q\">第 '+(idx+1)+' 题 / '+qs.length+'\u3000（'+esc(q.topic)+'）<br>'+esc(q.text)+'</div>'+")
                .append("'<div class=\"opts\">'+q.options.map(function(o,i){return '<div class=\"opt\" data-i=\"'+i+'\">'+LBL(i)+'. '+((esc(o))||'(空)')+'</div>';}).join('')+'</div></div>';")
                .append("document.getElementById('foot').innerHTML=paintProgress(answered);")
                .append("var opts=body.querySelectorAll('.opt');")
                .append("for(var i=0;i<opts.length;i++){(function(el){el.onclick=function(){pick(el);};})(opts[i]);}")
                .append("focusIdx=0;paintFocus();fitLater();}\n");
        // 自适应：题干+选项在 #body 里放不下就缩小；放得下就保持原样不放大。触屏模式下不缩放。
        sb.append("function fit(){")
                .append("if(").append(touchMode ? "true" : "false").append(")return;")
                .append("try{var b=document.getElementById('body');var inner=b?b.querySelector('.inner'):null;")
                .append("if(!b||!inner)return;inner.style.transform='none';inner.style.height='';var ih=inner.getBoundingClientRect().height;var bh=b.clientHeight;if(ih>bh&&bh>0){var k=Math.max(0.25,bh/ih);inner.style.transform='scale('+k+')';inner.style.transformOrigin='top center';inner.style.height=Math.ceil(ih*k)+'px';}}catch(e){}}\n");
        // 方向键走到边缘时，若 #body 可滚动，则按 0.6 屏高滚动一段
        sb.append("function edgeScroll(dir){try{var b=document.getElementById('body');if(!b||b.scrollHeight<=b.clientHeight+2)return false;b.scrollTop+=dir*Math.round(b.clientHeight*0.6);return true;}catch(e){return false;}}\n");
        // 布局需要时间稳定，延迟再量几次
        sb.append("function fitLater(){fit();setTimeout(fit,120);setTimeout(fit,400);}\n");
        // Reruns fit on resize. fit clears its previous transform and height so it measures the
        // natural size, then only shrinks. For example, an 800px .inner in a 600px #body gives k =
        // 0.75 and an explicit height of 600px; k never drops below 0.25.
        sb.append("window.addEventListener('resize',function(){fit();});\n");
        // Extra delayed fits at load time, on top of those render schedules through fitLater.
        sb.append("setTimeout(fit,120);setTimeout(fit,400);\n");
        // 进度条：已答 N / 总题数，百分比按总题数计算
        sb.append("function paintProgress(a){var tot=qs.length||COUNT;var pct=tot?Math.min(100,Math.round(a/tot*100)):0;")
                .append("return '已答 <b>'+a+'</b> / '+tot+' 题 · '+pct+'%'+")
                .append("'<div class=\"bar\" role=\"progressbar\" aria-valuenow=\"'+pct+'\" aria-valuemin=\"0\" aria-valuemax=\"100\">'+")
                .append("'<div style=\"width:'+pct+'%\"></div></div>';}\n");
        // Runs after each handled key in the keydown listener, which treats the options as a
        // 2-column grid. From option 1 of 4, ArrowDown moves focus to 3. On the last row,
        // ArrowDown first tries edgeScroll and keeps focus if #body scrolled; ArrowUp does the
        // same only at option 0. Digit keys 1–9 pick directly when the option exists.
        sb.append("function paintFocus(){var opts=document.querySelectorAll('.opt');for(var i=0;i<opts.length;i++){opts[i].classList.toggle('focus',i===focusIdx);}}\n");
        // 键盘：答题时移动/选择；没有选项（结果页）时交给 resultKey
        sb.append("document.addEventListener('keydown',function(e){")
                .append("if(locked)return;")
                .append("var opts=document.querySelectorAll('.opt');")
                .append("if(!opts.length){resultKey(e);return;}")
                .append("var cols=2;")
                .append("if(e.key==='ArrowRight'){focusIdx=Math.min(opts.length-1,focusIdx+1);e.preventDefault();}")
                .append("else if(e.key==='ArrowLeft'){focusIdx=Math.max(0,focusIdx-1);e.preventDefault();}")
                .append("else if(e.key==='ArrowDown'){if(focusIdx>=opts.length-cols&&edgeScroll(1)){e.preventDefault();return;}focusIdx=Math.min(opts.length-1,focusIdx+cols);e.preventDefault();}")
                .append("else if(e.key==='ArrowUp'){if(focusIdx<=0&&edgeScroll(-1)){e.preventDefault();return;}focusIdx=Math.max(0,focusIdx-cols);e.preventDefault();}")
                .append("else if(e.key==='Enter'||e.key===' '){pick(opts[focusIdx]);e.preventDefault();}")
                .append("else if(e.key>='1'&&e.key<='9'){var n=parseInt(e.key,10)-1;if(n<opts.length){pick(opts[n]);e.preventDefault();}else return;}")
                .append("else return;paintFocus();});\n");
        // 结果页焦点切换：↓↑ 在"再试一次"和"关闭广告"间切换
        sb.append("function rSel(){var b=document.getElementById('retrybtn');var c=document.getElementById('adclose');")
                .append("if(b)b.classList.toggle('sel',rFocus===0);if(c)c.classList.toggle('sel',rFocus===1);}\n");
        // Reached only when no .opt exists, i.e. on the result page. The arrows toggle rFocus
        // between the two targets even when the ad box is hidden.
        sb.append("function resultKey(e){if(e.key==='ArrowDown'||e.key==='ArrowUp'){rFocus=1-rFocus;rSel();e.preventDefault();return;}")
                .append("if(e.key==='Enter'||e.key===' '){if(rFocus===0){retry();}else{closeAd();}e.preventDefault();}}\n");
        // 结果页广告：显示广告区，把布局信息报给安卓，再通知安卓展示广告
        sb.append("function showAd(){if(!ADS)return;var box=document.getElementById('adbox');if(!box)return;")
                .append("box.style.display='block';rSel();")
                .append("try{window.scrollTo(0,0);}catch(e){}")
                .append("try{var h=document.querySelector('.head'),f=document.getElementById('foot'),sl=document.getElementById('adslot'),bd=document.getElementById('body');")
                .append("var info={vw:window.innerWidth,vh:window.innerHeight,scrollY:window.scrollY,bodyH:document.body.scrollHeight,")
                .append("headTop:h?Math.round(h.getBoundingClientRect().top):-1,footTop:f?Math.round(f.getBoundingClientRect().top):-1,slotTop:sl?Math.round(sl.getBoundingClientRect().top):-1,slotH:sl?Math.round(sl.getBoundingClientRect().height):-1,bodyTop:bd?Math.round(bd.getBoundingClientRect().top):-1};")
                .append("if(window.AndroidQuizBridge&&window.AndroidQuizBridge.logLayout){window.AndroidQuizBridge.logLayout(JSON.stringify(info));}")
                .append("}catch(e){}")
                .append("try{if(window.AndroidQuizBridge&&window.AndroidQuizBridge.showResultAd){window.AndroidQuizBridge.showResultAd();}}catch(e){}}\n");
        // Counterpart of showAd, which runs only when ADS is true. It makes the box visible and
        // reports layout figures to the bridge before asking it to show the ad. hideAd is called
        // by retry and closeAd.
        sb.append("function hideAd(){try{var box=document.getElementById('adbox');if(box)box.style.display='none';}catch(e){}")
                .append("try{if(window.AndroidQuizBridge&&window.AndroidQuizBridge.hideResultAd){window.AndroidQuizBridge.hideResultAd();}}catch(e){}}\n");
        // 返回 "left,top,width,height,footBottom"：#adslot 的位置尺寸与 #foot 的底边（CSS px）
        sb.append("function adSlotRect(){try{var el=document.getElementById('adslot');if(!el)return '';var r=el.getBoundingClientRect();var f=document.getElementById('foot');var fb=0;if(f){var fr=f.getBoundingClientRect();fb=Math.round(fr.bottom);}return [Math.round(r.left),Math.round(r.top),Math.round(r.width),Math.round(r.height),fb].join(',');}catch(e){return '';}}\n");
        // 关闭：通知安卓关掉广告，再隐藏广告区
        sb.append("function closeAd(){try{if(window.AndroidQuizBridge&&window.AndroidQuizBridge.closeAd){window.AndroidQuizBridge.closeAd();}}catch(e){}hideAd();}\n");
        // 点选：锁住本题、计分、上报答题，1.1 秒后进入下一题或结束
        sb.append("function pick(el){")
                .append("if(locked)return;var q=qs[idx];var i=parseInt(el.dataset.i,10);")
                .append("locked=true;")
                .append("var opts=document.querySelectorAll('.opt');")
                .append("for(var k=0;k<opts.length;k++){opts[k].style.pointerEvents='none';}")
                .append("answered++;")
                .append("if(i===q.answer_index){right++;}")
                .append("el.classList.add('picked');")
                .append("try{if(window.AndroidQuizBridge&&window.AndroidQuizBridge.recordAnswer){window.AndroidQuizBridge.recordAnswer(JSON.stringify({text:q.text,topic:q.topic,chosen:i,correct:q.answer_index,right:(i===q.answer_index),ts:Date.now()}));}}catch(e){}")
                .append("document.getElementById('foot').innerHTML=paintProgress(answered);")
                .append("setTimeout(function(){locked=false;if(right>=NEED){finish();}else{idx++;render();}},1100);}\n");
        // 结束页：通过则提示后返回视频；未通过显示"再试一次"按钮；随后展示广告
        sb.append("function finish(){var pass=right>=NEED;var body=document.getElementById('body');")
                .append("if(pass){body.innerHTML='<div class=\"inner\"><div class=\"done\">🎉 答对 '+right+' 题！<br>太棒了，可以继续看电视啦</div></div>';setTimeout(goBack,1800);}")
                .append("else{body.innerHTML='<div class=\"inner\"><div class=\"done\">😢 答对 '+right+' 题，还差一点<br>需要答对 '+NEED+' 题才能继续哦</div></div>';document.getElementById('foot').innerHTML='<div class=\"btn\" id=\"retrybtn\" onclick=\"retry()\">再试一次</div>';}")
                .append("rFocus=0;try{window.scrollTo(0,0);}catch(e){}")
                .append("showAd();try{window.scrollTo(0,0);}catch(e){}fitLater();}\n");
        // Replaces BATCH only when the bridge returns a non-empty string that parses. Otherwise
        // the old batch is reused, and loadQs restarts from question one.
        sb.append("function retry(){hideAd();try{var b=window.AndroidQuizBridge&&window.AndroidQuizBridge.nextBatch?window.AndroidQuizBridge.nextBatch():null;if(b){BATCH=JSON.parse(b);}}catch(e){}loadQs();}\n");
        // 答完跳回视频：优先交给安卓处理，不可用时关闭窗口
        sb.append("function goBack(){try{if(window.AndroidQuizBridge&&window.AndroidQuizBridge.exitToVideo){window.AndroidQuizBridge.exitToVideo();return;}}catch(e){}setTimeout(function(){window.close();},300);}\n");
        // Starts the quiz as soon as the script runs.
        sb.append("loadQs();\n");
        return sb.toString();
    }

    /** 把任意文本写成可放进 script 块的 JS 双引号字符串字面量。 */
    private static String jsString(String s) {
        // Capacity covers the two quotes; the builder grows when characters are expanded to
        // six-character escapes.
        StringBuilder out = new StringBuilder(s.length() + 2);
        out.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Quotes and backslash would end or alter the literal. < > & keep something like a
            // closing script tag in the data from ending the script block. Control characters and
            // U+2028/U+2029 would break the line inside a string literal.
            if (c == '"' || c == '\\' || c == '\'' || c == '<' || c == '>' || c == '&'
                    || c < 0x20 || c == 0x2028 || c == 0x2029) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                // Other characters, including each half of a surrogate pair, are copied as they
                // are.
                out.append(c);
            }
        }
        out.append('"');
        return out.toString();
    }
}
