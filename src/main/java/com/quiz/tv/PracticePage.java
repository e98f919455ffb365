/*
 * Builds one self-contained HTML page, as a string, for a WebView quiz. The page holds styles,
 * markup and a script that shows one question at a time, records a single pick per question and
 * ends on a scored summary. The Java side only computes sizes and pastes them, the question batch
 * and a few settings into the CSS and script text; all interaction then runs inside the page. The
 * page talks to its host through window.AndroidQuizBridge when that object offers submitAnswers,
 * nextBatch or exitToVideo, and otherwise scores the batch itself. A touch layout and a
 * remote-control layout share most markup but differ in sizing, footer placement, focus drawing
 * and key handling.
 */
package com.quiz.tv;

/**
 * 生成"直接答题"的本地 HTML 页面，由 WebView 加载。
 *
 * touchMode 为触屏版（点击作答、单列选项）；否则为遥控器版（方向键移动焦点、OK 确认，选项两列排布）。
 */
public class PracticePage {

    /**
     * batchJson is pasted unchanged as a JavaScript expression, so it must be a JSON array whose
     * items carry topic, text, an options array and a numeric answer_index. count only seeds COUNT
     * in the script header: loadQs runs as the page's last statement and resets COUNT to the batch
     * length, so the progress text and bar follow the batch, not this argument. level goes through
     * jsStr, and difficulty is printed as a number. A screenW or screenH of 0 or less means
     * unknown and selects fixed fallback sizes.
     */
    public static String build(String batchJson, int count, String level, int difficulty,
                               int screenW, int screenH, boolean touchMode) {
        // The flag is used twice: Java picks CSS branches with it, and it is written into the
        // script both as TOUCH and as a literal true or false inside adapt and fit. In touch mode
        // the keydown handler and paintFocus return at once and fit never resizes anything. The
        // footer is fixed to the bottom, and syncFootPad keeps the body's bottom padding equal to
        // the footer height plus 6px. In remote mode the footer sits in the flex column and focus
        // moves only by keys.
        boolean touch = touchMode;
        // 视口：触屏版按设备宽度；遥控器版在已知屏幕尺寸时锁定为屏幕像素 1:1
        String viewport = touch
                ? "width=device-width,initial-scale=1,maximum-scale=1,viewport-fit=cover"
                : (screenW > 0 && screenH > 0
                    ? ("width=" + screenW + ",height=" + screenH + ",initial-scale=1,user-scalable=no")
                    : "width=device-width,initial-scale=1");

        // 字号与间距：触屏版固定 px；遥控器版按屏幕尺寸等比计算
        int qSize, optFontBase, metaSize, unit;
        // Remote sizes scale with the screen: qSize and optFontBase come from the width, and unit,
        // the shared spacing step, comes from the height. For a 1920x1080 screen, qSize is 1920/22
        // = 87, metaSize is max(11, 33) = 33 and unit is 1080/52 = 20. Integer division truncates,
        // so a 1280x720 screen gives qSize 58 and unit 13.
        if (touch) {
            // Touch sizes are fixed pixel values that ignore screenW and screenH; unit 8 is still
            // used for the footer's top margin.
            qSize = 17; optFontBase = 17; metaSize = 12; unit = 8;
        } else {
            // Falls back to 22px when the width is unknown. The same expression is repeated inline
            // for .title, so the remote title always matches the question size. Focus outlines
            // derive from it too: max(4, qSize/9) gives 9px when qSize is 87.
            qSize = screenW > 0 ? (screenW / 22) : 22;
            // Options start from the question size, and the option CSS then takes 85% of it. For
            // example, 87 gives 73.95px, which fit() may still shrink at runtime.
            optFontBase = qSize;
            // The 11px floor applies on screens narrower than 638px (638/58 = 11), and an unknown
            // width gives 16. The .meta rule recomputes this value inline, while the footer uses
            // 1.1 times it and the remote footer override 1.2 times it (39.6px at 33).
            metaSize = screenW > 0 ? Math.max(11, screenW / 58) : 16;
            // unit drives margins, paddings, radii, the option grid gap and footer padding. At
            // 1080 high it is 20, and an unknown height gives 10.
            unit = screenH > 0 ? (screenH / 52) : 10;
        }

        // 选项样式
        String optCss;
        // Touch options stack in one column with an 8px gap below each and a 52px minimum tap
        // height. In landscape, the body.land rules added later switch .opts to two columns and
        // override padding, font and margin. The font is 92% of 17, about 15.64px; Java prints the
        // double exactly as computed, so the CSS value may carry extra decimals.
        if (touch) {
            optCss = ".opt{background:#1b3a5c;border:1px solid #2a5580;border-radius:10px;"
                    + "padding:11px 10px;font-size:" + (optFontBase * 0.92)
                    + "px;text-align:center;transition:.15s;min-height:52px;line-height:1.4;"
                    + "margin-bottom:8px;-webkit-tap-highlight-color:transparent;user-select:none;cursor:pointer;"
                    + "word-break:break-word;overflow-wrap:anywhere;white-space:normal}";
        } else {
            // Border width tracks the question size with a 2px floor, so qSize 87 gives 7px.
            // Remote options are centered flex boxes in a two-column grid, with min-height max(56,
            // 3*unit), i.e. 60px at unit 20. At runtime fit() first shrinks the question font by
            // 8% per step (at most 10 steps, stopping at 30px). It then shrinks the options
            // (floors 22px font and 40px height), and finally scales .inner by bh/ch, never below
            // 0.3. For example, 1000px of content in a 700px #body gets scale(0.7) and an explicit
            // 700px height, so scrolling matches the shrunken box.
            int bw = Math.max(2, qSize / 12);
            optCss = ".opt{background:#1b3a5c;border:" + bw + "px solid #2a5580;border-radius:" + unit + "px;"
                    + "padding:" + Math.max(10, unit) + "px " + unit + "px;font-size:"
                            + (optFontBase * 0.85) + "px;line-height:1.35;text-align:center;"
                    + "transition:.12s;min-height:"
                            + Math.max(56, unit * 3) + "px;display:flex;align-items:center;justify-content:center;"
                    + "white-space:normal;word-break:break-word;overflow-wrap:anywhere}";
        }

        // 外壳：触屏版 96% 宽；遥控器版 90% 宽并纵向弹性布局
        String wrapCss = touch
                ? ".wrap{width:96%;max-width:96%;margin:0 auto;padding:8px 0 0 0}"
                : ".wrap{width:90%;max-width:90%;height:100%;margin:0 auto;display:flex;flex-direction:column;padding:" + unit + "px 0;box-sizing:border-box}"
                  // #body 为可滚容器
                  + "#body{flex:1 1 auto;display:flex;flex-direction:column;min-height:0;"
                  + "overflow-y:auto;overflow-x:hidden;-webkit-overflow-scrolling:touch}"
                  + "#body>.inner{height:100%;width:100%;display:flex;flex-direction:column}"
                  // 固定头：flex 0
                  + ".head{flex:0 0 auto}";
        // 遥控器版：缩放以顶部居中为原点
        String wrapExtraCss = touch ? "" : ".wrap{transform-origin:top center;}";

        // The page is assembled in one pass: head styles, then a fixed skeleton (.wrap holding
        // .head with #meta, #body and #foot), then the script. Later CSS rules override earlier
        // ones of equal specificity, and the remote-only block near the end relies on this to make
        // .foot static, enlarge .nbtn and the focus outlines, and add the .score card. Script
        // state: answers uses -1 for unanswered, idx is the current question, focusIdx the remote
        // focus slot, locked blocks picks during the 600ms advance, and RESULT marks the summary
        // so fit skips it.
        String html = new StringBuilder()
        .append("<!DOCTYPE html>\n<html lang=\"zh-CN\"><head><meta charset=\"utf-8\">")
        .append("<meta name=\"viewport\" content=\"" + viewport + "\">")
        .append("<title>观学宝 · 直接答题</title>")
        .append("<style>*{box-sizing:border-box;margin:0;padding:0}")
        .append("html,body{background:#0d1b2a;color:#fff;font-family:\"Microsoft YaHei\",sans-serif;margin:0;padding:0;width:100%}")
        .append(touch
            ? "body{display:block;height:auto;min-height:100vh;overflow-y:auto;overflow-x:hidden;-webkit-overflow-scrolling:touch;cursor:pointer;padding:0 0 104px 0}"
            : "body{display:flex;align-items:stretch;justify-content:center;height:100vh;overflow:hidden;cursor:none;box-sizing:border-box}")
        .append(wrapCss).append(wrapExtraCss)
        .append(".head{display:flex;justify-content:space-between;align-items:center;margin-bottom:").append(touch ? 6 : unit).append("px;flex-wrap:wrap;gap:").append(touch ? 4 : unit / 3).append("px}")
        .append(".title{font-size:").append(touch ? 19 : "" + (screenW>0?(screenW/22):22)).append("px;font-weight:bold;color:#ffd166}")
        .append(".meta{font-size:").append(touch ? 12 : "" + (screenW > 0 ? Math.max(11, screenW / 58) : 16)).append("px;color:#8ecae6;white-space:normal;word-break:break-word;overflow-wrap:anywhere}")
        .append(".hint{color:#ffd166}")
        .append(".q{font-size:").append(qSize).append("px;line-height:").append(touch ? "1.4" : "1.45").append(";margin:").append(touch ? 6 : unit).append("px 0 ").append(touch ? 8 : unit).append("px;white-space:normal;word-break:break-word;overflow-wrap:anywhere}")
        .append(".card{background:#13263a;border-radius:").append(touch ? 10 : unit).append("px;padding:").append(touch ? 10 : Math.max(10, unit/2)).append("px;margin-bottom:").append(touch ? 10 : unit).append("px}")
                .append(touch
            ? ".opts{display:block;margin:0 0 4px 0}"
            : ".opts{flex:1 1 auto;min-height:0;display:grid;grid-template-columns:1fr 1fr;gap:" + unit + "px;align-content:center;justify-items:stretch}")
        .append(optCss)
        .append(".opt.sel{background:#23486b;color:#fff;border-color:#ffd166}")
        .append(".opt.focus.right{background:#06d6a0;color:#0d1b2a;outline-color:#06d6a0}")
        .append(".opt.focus.wrong{background:#ef476f;color:#0d1b2a;outline-color:#ef476f}")
        .append(".opt.answered{opacity:.85}")
        .append(".opt.focus{outline:").append(Math.max(3, qSize/14)).append("px solid #ffd166;outline-offset:2px;background:#2a5580}.opt.focus.sel{background:#23486b;color:#fff;border-color:#ffd166}")
        .append(".foot{margin-top:").append(unit).append("px;font-size:").append(metaSize * 1.1).append("px;color:#7f9ab5;position:fixed;left:0;right:0;bottom:0;z-index:20;background:#0d1b2a;border-top:2px solid #1b3a5c;padding:").append(touch ? "8px 14px 12px 14px" : ("" + unit/2 + "px " + unit + "px " + unit/2 + "px " + unit + "px")).append(";box-shadow:0 -2px 8px rgba(0,0,0,.45);}")
        .append(".bar{height:").append(touch ? 8 : Math.max(10, unit / 2)).append("px;background:#1b3a5c;border-radius:6px;margin-top:").append(touch ? 6 : unit).append("px}")
        .append(".bar>div{height:").append(touch ? 8 : Math.max(10, unit / 2)).append("px;background:#06d6a0;border-radius:6px;transition:.3s}")
        .append(touch ? ".nav{display:flex;gap:8px;margin-top:8px;flex-wrap:wrap}" : ".nav{display:flex;gap:" + Math.max(12, unit) + "px;margin-top:" + unit + "px;flex:0 0 auto;flex-wrap:wrap}")
        .append(".nbtn{flex:1;text-align:center;background:#2a5580;color:#fff;padding:")
        .append(touch ? 12 : Math.max(8, unit / 2)).append("px ").append(touch ? 10 : Math.max(8, unit / 2)).append("px;border-radius:").append(touch ? 10 : 12)
        .append("px;font-size:").append(touch ? 16.0 : qSize * 0.72).append("px;")
        .append(touch ? "min-height:48px;line-height:1.3;-webkit-tap-highlight-color:transparent;cursor:pointer" : "")
        .append("}.nbtn.ok{background:#06d6a0;color:#0d1b2a}")
        .append(touch ? "body.land .opts{display:grid;grid-template-columns:1fr 1fr;gap:8px;align-content:start}body.land .opt{margin-bottom:0;padding:10px 8px;font-size:17px;min-height:48px}body.land .card{padding:9px 10px;margin-bottom:8px}body.land .q{font-size:16px;margin:4px 0 6px}body.land .title{font-size:17px}" : "")
        .append(".nbtn.focus{outline:").append(Math.max(3, qSize/14)).append("px solid #ffd166;outline-offset:2px;background:#ffd166;color:#0d1b2a;font-weight:bold}.nbtn.ok.focus{background:#ffd166;color:#0d1b2a}")
        .append(".done{text-align:center;font-size:").append(touch ? 19.0 : qSize * 1.02).append("px;line-height:1.7;margin-bottom:").append(touch ? 10 : unit).append("px}")
        .append(".res{border-left:").append(touch ? 3 : Math.max(4, metaSize / 4)).append("px solid #06d6a0;padding:").append(touch ? 8 : Math.max(6, unit/3)).append("px ").append(touch ? 10 : Math.max(8, unit/2)).append("px;margin-top:").append(touch ? 6 : Math.max(6, unit/3)).append("px;background:#16283a;border-radius:8px;font-size:").append(touch ? 14.0 : qSize * 0.78).append("px;line-height:1.5}")
        .append(".res.bad{border-left-color:#ef476f}.res.ok{border-left-color:#06d6a0}")
        .append(".res,.card .q{white-space:normal;word-break:break-word;overflow-wrap:anywhere}")
        // 遥控器版补充样式：页脚改为流内静态块、放大导航按钮与焦点描边、结算分数卡
        .append(touch
            ? ""
            : ".q{flex:0 0 auto;margin:" + unit + "px 0 " + (unit * 3 / 2) + "px}"
              + ".opts{flex:0 0 auto;min-height:auto;margin-top:auto;margin-bottom:auto}"
              + "#body>.inner{flex:0 0 auto;height:auto;min-height:100%;justify-content:flex-start}"
              + ".head{flex:0 0 auto;margin-bottom:" + unit + "px}"
              + ".foot{flex:0 0 auto;position:static;margin-top:" + unit + "px;padding:" + (unit / 2) + "px 0 0 0;border-top:2px solid #1b3a5c;box-shadow:none;background:transparent}"
              + ".nbtn{font-size:" + (qSize * 0.8) + "px;min-height:" + Math.max(52, unit * 3) + "px;padding:" + Math.max(10, unit / 2) + "px " + unit + "px;border-radius:" + unit + "px;line-height:1.25;display:flex;align-items:center;justify-content:center}"
              + ".foot{font-size:" + (metaSize * 1.2) + "px}"
              + ".bar{height:" + Math.max(12, unit) + "px}"
              + ".opt.focus{outline:" + Math.max(4, qSize / 9) + "px solid #ffd166;outline-offset:3px;background:#2a5580;font-weight:bold}"
              + ".nbtn.focus{outline:" + Math.max(4, qSize / 9) + "px solid #ffd166;outline-offset:2px;background:#ffd166;color:#0d1b2a;font-weight:bold}"
              + ".score{background:#13263a;border:2px solid #06d6a0;border-radius:" + (unit * 2) + "px;padding:" + (unit * 2) + "px " + (unit * 2) + "px;margin:auto auto " + unit + "px;width:66%;max-width:78%;min-width:" + (qSize * 14) + "px;text-align:center;box-shadow:0 4px 18px rgba(0,0,0,.35)}"
              + ".sc-title{font-size:" + (1.05 * qSize) + "px;font-weight:bold;color:#ffd166;line-height:1.3}"
              + ".sc-sub{font-size:" + (0.58 * qSize) + "px;color:#8ecae6;margin-top:" + (unit / 2) + "px}"
              + ".sc-row{display:flex;gap:" + unit + "px;margin-top:" + (unit * 3 / 2) + "px}"
              + ".sc-cell{flex:1;background:#0d1b2a;border:1px solid #2a5580;border-radius:" + unit + "px;padding:" + unit + "px 0}"
              + ".sc-num{font-size:" + (0.92 * qSize) + "px;font-weight:bold;color:#06d6a0;line-height:1.2}"
              + ".sc-lab{font-size:" + (0.5 * qSize) + "px;color:#9fb3c8;margin-top:3px}"
              + ".card{background:#13263a;border-radius:" + unit + "px;padding:" + (unit * 3 / 2) + "px;margin-bottom:" + unit + "px}"
              + ".card .q{font-size:" + (qSize * 0.8) + "px;margin:0 0 " + (unit / 2) + "px}"
              + ".res{font-size:" + (qSize * 0.72) + "px;padding:" + (unit / 2) + "px " + unit + "px}")
        .append("</style></head><body>")
        .append("<div class=\"wrap\"><div class=\"head\">")
              .append("<div class=\"title\">观学宝 · 直接答题</div><div class=\"meta\" id=\"meta\"></div>")
        .append("</div><div id=\"body\"></div><div class=\"foot\" id=\"foot\"></div></div>")

        .append("<script>\nvar BATCH=").append(batchJson)
        .append(";\nvar COUNT=").append(count)
        .append(";\nvar LEVEL='").append(jsStr(level))
        .append("';\nvar DIFF=").append(difficulty)
        .append(";\nvar TOUCH=").append(touch ? "true" : "false")
        .append(";\nvar answers=[],idx=0,focusIdx=0,locked=false;\nvar RESULT=false;\n" )
                // 触屏版横屏时给 body 加 .land 类，由 CSS 切换排版，无需重建
                .append("function adapt(){try{var land=").append(touch ? "true" : "false").append("&&(window.innerWidth>window.innerHeight);" )
                .append("document.body.classList.toggle('land',land);}catch(e){}}" )
                .append("\nwindow.addEventListener('resize',adapt);window.addEventListener('orientationchange',adapt);" )

                // 选项索引 -> 字母（0→A）
                .append("\nfunction LBL(i){return String.fromCharCode(65+(i||0));}\n")
        .append("function esc(s){return String(s).replace(/&/g,'&amp;').replace(/</g,'&lt;').replace(/>/g,'&gt;').replace(/\"/g,'&quot;');}\n")
              .append("function answered(){var c=0;for(var i=0;i<answers.length;i++){if(answers[i]>=0)c++;}return c;}\n")
              .append("function meta(){document.getElementById('meta').innerHTML='第 '+(idx+1)+'/'+COUNT+' 题 · '+esc(LEVEL)+' · 难度'+DIFF+' · 已答 '+answered()+' 题'")
        // 触屏版不显示按键提示
        .append(touch ? "+'';}\n" : "+' · <span class=\"hint\">方向键移动 · OK 确认 · 数字键 1-4 直选</span>';}\n")


        .append("function loadQs(b){if(b){BATCH=JSON.parse(b);}COUNT=BATCH.length;answers=[];" +
        "for(var i=0;i<BATCH.length;i++)answers.push(-1);idx=0;focusIdx=0;adapt();meta();render();}" )

                // 单题展示：题干+选项，底部为进度与导航
                .append("\nfunction renderOne(){var body=document.getElementById('body');RESULT=false;meta();" +
                                "if(idx>=BATCH.length)idx=BATCH.length-1;var q=BATCH[idx];" +
                                "var h='<div class=\"inner\"><div class=\"q\">第 '+(idx+1)+' 题 / '+BATCH.length+'　（'+esc(q.topic)+'）<br>'+esc(q.text)+'</div>" +
                                "<div class=\"opts\">';" +
                                // 选项按 A、B、C… 编号
                                "for(var k=0;k<q.options.length;k++){" +
                                "h+='<div class=\"opt\" data-i=\"'+k+'\">'+LBL(k)+'. '+((esc(q.options[k]))||'(空)')+'</div>';}" +
                                "h+='</div></div>';" +
                                "body.innerHTML=h;" +
                                "var fb0=document.getElementById('fb');if(fb0)fb0.parentNode.removeChild(fb0);" +
                                // 还原已选状态
                                "var opts=body.querySelectorAll('.opt');" +
                                "var done=(answers[idx]>=0);" +
                                "for(var i=0;i<opts.length;i++){var di=parseInt(opts[i].getAttribute('data-i'),10);var isSel=answers[idx]===di;opts[i].classList.toggle('sel',isSel);opts[i].classList.remove('right');opts[i].classList.remove('wrong');}" +
                                // 点击即选；已作答的题不可再选
                                "for(var i=0;i<opts.length;i++){(function(el){el.onclick=function(){if(done)return;pick(parseInt(el.getAttribute('data-i'),10));};})(opts[i]);}" +
                                "if(done){for(var i=0;i<opts.length;i++){opts[i].style.pointerEvents='none';}}" +
                                "paintFoot();paintFocus();" +
                                                                "fitLater();}\n" )

                                // 遥控器版自适应收敛：内容超出 #body 高度时，先逐次缩小题干/选项字号，
                                // 仍溢出则整体 transform:scale 缩进可视区；触屏版与结算页跳过。
                                .append("function fit(){if(")
                                .append(touch ? "true" : "false")
                                .append(")return;try{var b=document.getElementById('body');var inner=b?b.querySelector('.inner'):null;if(!b||!inner)return;if(RESULT)return;var q=inner.querySelector('.q');if(!q)return;var bh=b.clientHeight;if(!bh)return;" +
                                // 1) 重置上次缩放状态，取自然高度
                                "q.style.fontSize='';var os=inner.querySelectorAll('.opt');for(var z0=0;z0<os.length;z0++){os[z0].style.fontSize='';os[z0].style.minHeight='';}inner.style.transform='';inner.style.height='';" +
                                // 2) 题干字号逐次缩小，下限 30px
                                "var guard=0;while(inner.scrollHeight>bh+2&&guard<10){var fs=parseFloat(window.getComputedStyle(q).fontSize||'43');if(!fs||fs<=30)break;q.style.fontSize=(fs*0.92)+'px';guard++;}" +
                                // 3) 选项字号与最小高度同步缩小，下限 22px / 40px
                                "var oguard=0;while(inner.scrollHeight>bh+2&&oguard<8){var os2=inner.querySelectorAll('.opt');if(!os2.length)break;var of=parseFloat(window.getComputedStyle(os2[0]).fontSize||'36');var om=parseFloat(window.getComputedStyle(os2[0]).minHeight||'56');if(of<=24&&om<=40)break;for(var z=0;z<os2.length;z++){os2[z].style.fontSize=Math.max(22,of*0.92)+'px';os2[z].style.minHeight=Math.max(40,Math.round(om*0.92))+'px';}oguard++;}" +
                                // 4) 仍溢出 → 整体等比缩放塞进可视区
                                "var ch=inner.scrollHeight;if(ch>bh&&bh>0){var k=Math.max(0.3,bh/ch);inner.style.transform='scale('+k+')';inner.style.transformOrigin='top center';inner.style.height=Math.ceil(ch*k)+'px';}}catch(e){}}\n" )

                                // 为底部遮挡区（高度 h）预留空间；页脚仍被遮挡时追加留白，再重新排版
                                .append("function adReserve(h){try{" +
                                        "var w=document.querySelector('.wrap');if(!w)return;w.style.paddingBottom=(h||0)+'px';" +
                                        "var f=document.querySelector('.foot');if(f){var fb=f.getBoundingClientRect().bottom;var lim=(window.innerHeight||540)-h;" +
                                        "if(fb>lim){w.style.paddingBottom=(h+Math.ceil(fb-lim))+'px';}}" +
                                        "fit();" +
                                        "}catch(e){}}\n" )

        // #body 内容超高时按方向滚动，返回是否滚动
        .append("function edgeScroll(dir){try{var b=document.getElementById('body');if(!b||")
        .append("b.scrollHeight<=b.clientHeight+2)return false;b.scrollTop+=dir*Math.round(b.clientHeight*0.6);return true;}catch(e){return false;}}\n")
                .append("function syncFootPad(){try{var f=document.querySelector('.foot');if(f&&document.body){var h=f.offsetHeight;if(h>0){document.body.style.paddingBottom=")
                .append(touch ? "(h+6)" : "0")
                .append("+'px';}}}catch(e){}}\n")

                // 题目渲染后先同步页脚真实高度，再排版；并延时复检
                .append("function fitLater(){syncFootPad();fit();setTimeout(function(){syncFootPad();fit();},120);setTimeout(function(){syncFootPad();fit();},400);}\n")
                .append("window.addEventListener('resize',function(){fit();});\n")
                // 页面加载后延时再排版
                .append("setTimeout(fit,120);setTimeout(fit,400);\n")

                // 选中后短暂锁定，再跳到下一题（最后一题停留原处）
        .append("function pick(i){if(locked||idx>=BATCH.length)return;if(answers[idx]>=0)return;var q=BATCH[idx];" +
                "locked=true;answers[idx]=i;meta();" +
                                "var opts=document.querySelectorAll('.opt');" +
                                "for(var k=0;k<opts.length;k++){opts[k].style.pointerEvents='none';}" +
                                "opts[i].classList.add('sel');" +
                                "setTimeout(function(){locked=false;" +
                                "if(idx<BATCH.length-1){idx++;focusIdx=0;}" +
                                "renderOne();}" +
                                ",600);}\n" )

        .append("function prevQ(){if(idx>0){idx--;focusIdx=0;meta();renderOne();}}\n")
        .append("function nextQ(){if(idx<BATCH.length-1){idx++;focusIdx=0;meta();renderOne();}}\n")
                // 页脚：进度条 + 上一题/下一题/提交答案
                .append("function paintFoot(){var f=document.getElementById('foot');var pct=COUNT?Math.round(answered()/COUNT*100):0;" +
                "var h='<div class=\"bar\"><div style=\"width:'+pct+'%\"></div></div>';" +
                "if(TOUCH){h+='<div class=\"nav\"><div class=\"nbtn\" id=\"nav_prev\">‹ 上一题</div><div class=\"nbtn\" id=\"nav_next\">下一题 ›</div><div class=\"nbtn ok\" id=\"nav_submit\">提交答案</div></div>';}" +
                "else{h+='<div class=\"nav\"><div class=\"nbtn\" id=\"nav_prev\">‹ 上一题</div><div class=\"nbtn\" id=\"nav_next\">下一题 ›</div><div class=\"nbtn ok\" id=\"nav_submit\">提交答案</div></div>';}" +
                "f.innerHTML=h;" +
                "var p=document.getElementById('nav_prev'),n=document.getElementById('nav_next'),s=document.getElementById('nav_submit');" +
                "if(p)p.onclick=function(){prevQ();};if(n)n.onclick=function(){nextQ();};" +
                "if(s)s.onclick=function(){submitAnswers();};" +
                "paintFocus();}\n")
                // 遥控器焦点：先是各选项，其后依次为三个导航按钮；触屏版不绘制焦点
                .append("function paintFocus(){if(TOUCH)return;" +
                "var opts=document.querySelectorAll('.opt');var nOpt=opts.length;" +
                "for(var i=0;i<nOpt;i++){opts[i].classList.toggle('focus',i===focusIdx);}" +
                "var bs=[document.getElementById('nav_prev'),document.getElementById('nav_next'),document.getElementById('nav_submit')];" +
                "for(var j=0;j<bs.length;j++){if(!bs[j])continue;var on=(focusIdx===nOpt+j);" +
                "bs[j].classList.toggle('focus',on);}" +
                "}\n")

                // 单题显示
        .append("function render(){renderOne();}\n")

                // 提交 -> 宿主评判并回写，或本地评判
        .append("function submitAnswers(){try{if(window.AndroidQuizBridge&&window.AndroidQuizBridge.submitAnswers){window.AndroidQuizBridge.submitAnswers(JSON.stringify(answers));return;}}catch(e){}" +
              "renderResultLocal();}\n")

              .append("function renderResult(st){var body=document.getElementById('body');RESULT=true;var pct=st.total?Math.round(st.correct/st.total*100):0;var un=st.total-st.answered;" +
              "var h='<div class=\"inner\">';" +
              // 结算：触屏版为简洁文字，遥控器版为分数卡 + 三格统计；其后为逐题对错
              "if(TOUCH){h+='<div class=\"done\">🎉 答对 '+st.correct+' / '+st.total+' 题<br>正确率 '+pct+'%　用时 '+st.seconds+' 秒'+ (un>0?'<br>还有 '+un+' 题未作答':'')+'</div>';}else{h+='<div class=\"score\">'+'<div class=\"sc-title\">🎉 答对 '+st.correct+' / '+st.total+' 题</div>'+'<div class=\"sc-sub\">正确率 '+pct+'%　·　用时 '+st.seconds+' 秒'+(un>0?'　·　还有 '+un+' 题未作答':'')+'</div>'+'<div class=\"sc-row\">'+'<div class=\"sc-cell\"><div class=\"sc-num\">'+st.correct+'</div><div class=\"sc-lab\">答对</div></div>'+'<div class=\"sc-cell\"><div class=\"sc-num\">'+st.total+'</div><div class=\"sc-lab\">总题量</div></div>'+'<div class=\"sc-cell\"><div class=\"sc-num\">'+pct+'%</div><div class=\"sc-lab\">正确率</div></div>'+'</div></div>';}" +
              "for(var i=0;i<BATCH.length;i++){var q=BATCH[i];var pickIdx=st.picked[i];var ok=st.items[i];" +
              "var your=(pickIdx>=0&&pickIdx<q.options.length)?q.options[pickIdx]:'未作答';" +
              "var right=q.options[q.answer_index];" +
              "h+='<div class=\"card\"><div class=\"q\">第 '+(i+1)+' 题（'+esc(q.topic)+'）</div>" +
              "<div class=\"res '+(ok?'ok':'bad')+'\">'+(ok?'✔ 答对':'✘ 答错')+'　你的答案：'+(pickIdx>=0?LBL(pickIdx)+'. ':'')+esc(your)+'　正确答案：'+LBL(q.answer_index)+'. '+esc(right)+'</div></div>';" +
              "}" +
              "h+='</div>';body.innerHTML=h;" +
              "document.getElementById('meta').textContent=LEVEL+' · 难度'+DIFF+' · 共 '+st.total+' 题';" +
              "document.getElementById('foot').innerHTML='<div class=\"nav\">'" +
              "+'<div class=\"nbtn\" id=\"nav_back\">返回</div>'" +
              "+'<div class=\"nbtn ok\" id=\"nav_retry\">重新答题</div></div>';" +
              "focusIdx=0;document.getElementById('nav_back').classList.add('focus');document.getElementById('nav_retry').classList.remove('focus');" +
              "document.getElementById('nav_back').onclick=function(){try{if(window.AndroidQuizBridge&&window.AndroidQuizBridge.exitToVideo){window.AndroidQuizBridge.exitToVideo();return;}}catch(e){}};" +
                // 重新答题：向宿主取下一批题，取不到则重答本批
              "document.getElementById('nav_retry').onclick=function(){var b=null;try{if(window.AndroidQuizBridge&&window.AndroidQuizBridge.nextBatch){b=window.AndroidQuizBridge.nextBatch();}}catch(e){}loadQs(b);};try{window.scrollTo(0,0);}catch(e){}" +
                "}\n")

                // 本地评判（宿主不可用时兜底）
        .append("function renderResultLocal(){var c=0,p=[],items=[];for(var i=0;i<BATCH.length;i++){var a=answers[i]>=0?answers[i]:-1;p.push(a);var ok=(a===BATCH[i].answer_index);if(ok)c++;items.push(ok);}" +
                "renderResult({total:BATCH.length,correct:c,answered:answered(),seconds:0,picked:p,items:items});}\n")

              .append("document.addEventListener('keydown',function(e){if(TOUCH)return;var opts=document.querySelectorAll('.opt');var nOpt=opts.length,nBtn=3;" +
              "if(document.getElementById('nav_back')){" +
              "if(e.key==='ArrowUp'||e.key==='ArrowDown'){edgeScroll(e.key==='ArrowUp'?-1:1);e.preventDefault();return;}" +
              "if(e.key==='ArrowLeft'||e.key==='ArrowRight'){focusIdx=focusIdx===0?1:0;e.preventDefault();var bs=document.getElementById('nav_back'),br=document.getElementById('nav_retry');bs.classList.toggle('focus',focusIdx===0);br.classList.toggle('focus',focusIdx===1);return;}" +
              "if(e.key==='Enter'||e.key===' '){if(focusIdx===0){try{window.AndroidQuizBridge.exitToVideo();}catch(e){}}else{try{var b=window.AndroidQuizBridge.nextBatch();loadQs(b);}catch(e){loadQs();}}e.preventDefault();return;}" +
              "}" +
              "if(e.key==='ArrowDown'){if(focusIdx>=nOpt-1&&edgeScroll(1)){e.preventDefault();return;}focusIdx=Math.min(nOpt+nBtn-1,focusIdx+1);e.preventDefault();}" +
              "else if(e.key==='ArrowUp'){if(focusIdx<=0&&edgeScroll(-1)){e.preventDefault();return;}focusIdx=Math.max(0,focusIdx-1);e.preventDefault();}" +
              "else if(e.key==='ArrowRight'){if(focusIdx<nOpt)focusIdx=Math.min(nOpt-1,focusIdx+1);e.preventDefault();}" +
              "else if(e.key==='ArrowLeft'){if(focusIdx<nOpt)focusIdx=Math.max(0,focusIdx-1);e.preventDefault();}" +
              "else if(e.key==='Enter'||e.key===' '){if(focusIdx<nOpt){pick(focusIdx);}else{var b2=focusIdx-nOpt;if(b2===0)prevQ();else if(b2===1)nextQ();else submitAnswers();}e.preventDefault();return;}" +
              "else if(e.key>='1'&&e.key<='9'){var dn=parseInt(e.key,10)-1;if(dn<nOpt){pick(dn);e.preventDefault();return;}}else return;paintFocus();});\n")
        .append("loadQs();\n")
        .append("</script></body></html>")
        .toString();

        // The returned page starts itself: its last statement calls loadQs(), which fills answers
        // with -1, resets idx and focus, and renders question one. Remote focus slots run
        // 0..nOpt-1 over the options, then nOpt..nOpt+2 over previous, next and submit. Pressing
        // Down on the last option first tries edgeScroll and moves focus only if #body cannot
        // scroll. Submit passes JSON.stringify(answers) to AndroidQuizBridge.submitAnswers when it
        // exists and stops there; otherwise renderResultLocal scores against answer_index with
        // seconds set to 0. On the summary, Left and Right toggle between back and retry, and
        // retry reloads the same batch when no new batch comes back.
        return html;
    }

    /** 转义后放入 JS 单引号字符串，避免引号、换行或 </script> 破坏脚本 */
    private static String jsStr(String s) {
        // A null level comes back as null, which StringBuilder appends as the text null, so LEVEL
        // then reads null on the page.
        if (s == null) return null;
        // Backslashes are doubled first so that the backslashes added by the later replacements
        // are not doubled again. Single quotes are escaped for the single-quoted literal. <
        // becomes \x3c so a closing script tag in the text cannot end the script element. CR and
        // LF become escape sequences because a raw line break would end the literal. Example:
        // a'b</s> becomes a\'b\x3c/s>. Only these five characters are changed.
        return s.replace("\\", "\\\\").replace("'", "\\'").replace("<", "\\x3c")
                .replace("\n", "\\n").replace("\r", "\\r");
    }
}
