/*
 * Shows a coterie's share card as either a mini code view or a QR code view, chosen by the mini
 * flag that newInstance stores in the arguments. onCreate reads that flag and the identifier back,
 * and onViewCreated picks the capturable view, sets visibility and fills both views from the
 * coterie cached under the identifier in SingleCoterieCache. When that coterie has a current
 * member, QR image bytes are fetched and stored on the cached space before the mini code is bound.
 * onDestroyView clears those bytes again.
 */
package com.renrorel.german.ui.home.coterie.feed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.isVisibility as setVisible
import com.renrorel.german.model.KindMode
import com.renrorel.german.network.netWorkSchedulers as applyNetSchedulers
import com.renrorel.german.network.autoDispose as bindToFragmentLifecycle
import com.renrorel.german.network.req.CoterieReq
import com.renrorel.german.ui.base.AppBaseFragment
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.widget.share.space_share.BitmapCapturable
import kotlinx.android.synthetic.main.fragment_coterie_qr_code_share.*
import com.renrorel.german.widget.share.space_share.CoterieMiniCodeView
import com.renrorel.german.widget.share.space_share.CoterieQRCodeView

class CoterieQRCodeShareFragment : AppBaseFragment() {
    /**
     * Assigned in onViewCreated to whichever view is shown, so reading it before the view exists
     * throws.
     */
    lateinit var coterieShare: BitmapCapturable
    private var mini: Boolean = false
    private var identifier: String = ""

    companion object {
        fun newInstance(mini: Boolean, identifier: String) =
            CoterieQRCodeShareFragment().apply {
                arguments = Bundle().apply {
                    putBoolean(KeyConstants.miniKey, mini)
                    putString(KeyConstants.identifierKey, identifier)
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            this.mini = it.getBoolean(KeyConstants.miniKey, false)
            // Missing arguments leave mini false and identifier empty.
            this.identifier = it.getString(KeyConstants.identifierKey, "")
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_coterie_qr_code_share, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        coterieShare = if (mini) {
            miniCode
        } else {
            qrCode
        }

        miniCode.setVisible(mini)
        qrCode.setVisible(!mini)

        // Returns early when no coterie or space is cached, leaving the pay guide, its lines and
        // both code views unbound.
        val c = SingleCoterieCache.instance.getCoterie(identifier)?.space ?: return
        // The pay guide and both lines show only for the mini form of a paid coterie, for example
        // mini true with kind equal to KindMode.pay.name.
        ios_pay_guide.setVisible(mini && c.kind == KindMode.pay.name)
        line1.setVisible(mini && c.kind == KindMode.pay.name)
        line2.setVisible(mini && c.kind == KindMode.pay.name)
        // With a known member, load the QR image first; otherwise bind the mini code right away
        SingleCoterieCache.instance.getCoterie(c.identifier)?.me?.let {
            // The request is tied to the fragment lifecycle. On error IgnoreErrorConsumer swallows
            // it and the mini code stays unbound, while a null body stores null bytes.
            CoterieReq.getQRCode(it.id).applyNetSchedulers().subscribe({ body ->
                miniCode.bindCoterie(c.also {
                    c.qrcodeByte = body?.bytes()
                })
            }, IgnoreErrorConsumer).bindToFragmentLifecycle(this@CoterieQRCodeShareFragment)
        } ?: miniCode.bindCoterie(c)

        qrCode.initCoterie(c)
    }

    override fun onDestroyView() {
        // Removes the fetched QR bytes from the shared cached space, so they do not stay on the
        // cached object after the view is gone.
        SingleCoterieCache.instance.getCoterie(identifier)?.space?.qrcodeByte = null
        super.onDestroyView()
    }
}
