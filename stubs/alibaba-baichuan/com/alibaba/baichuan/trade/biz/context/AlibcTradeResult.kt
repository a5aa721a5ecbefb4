// Stand-in for the Alibaba Baichuan trade SDK (not served by Maven Central): com.alibaba.baichuan.trade.biz.context.AlibcTradeResult
// (never produced: no trade completes here).
package com.alibaba.baichuan.trade.biz.context

class AlibcTradeResult
