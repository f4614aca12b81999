/*
 * Draws a dish card in Compose. The card has a header row with the name, an optional mean-rules
 * chip, the id, a day-photos button and a stock pill, and below it one equal-width tile per
 * control. CulinaryDishCard picks the matching check, draft, shipment and badge for each control
 * and hands them to CulinaryCheckpointTile. The tile works out its status, gestures and
 * accessibility actions from a history entry, a draft or a check, in that order of precedence. It
 * then draws a thumbnail or glyph with weight badges through CulinaryWeightBadge and
 * CulinaryTrialWeight. Callbacks go through rememberUpdatedState, so gesture coroutines that
 * restart only when a handler appears or disappears still call the current lambdas.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.platform.ViewConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Each nullable callback switches a feature off when null. Without onEdit, tiles cannot edit.
 * Without onHistory, the title is not clickable. Without onManageDishes, no long-press handler is
 * installed.
 */
@Composable fun CulinaryDishCard(
    dish:CulinaryDish, checks:List<CulinaryCheck>, drafts:List<CulinaryDraft>, controls:List<CulinaryControl>,
    session:Session, offline:Boolean, dark:Boolean, accent:Color,
    model:SessionViewModel, onEdit:((CulinarySlot)->Unit)?, onPhoto:(CulinarySlot)->Unit,
    onHistory:(()->Unit)?, onDayPhotos:()->Unit, shipmentAction:(CulinarySlot,CulinaryShipmentBadgeData)->(()->Unit)?,
    onManageDishes:(()->Unit)?=null, onMean:(()->Unit)?=null
) {
    val cardShape=RoundedCornerShape(22.dp)
    // Only the light theme gets a drop shadow; in the dark theme the card adds no shadow modifier.
    val cardShadow=if(dark)Modifier else Modifier.dropShadow(cardShape,Shadow(18.dp,Color.Black.copy(alpha=0.035f),offset=DpOffset(0.dp,5.dp)))
    val ink=if(dark)Color(0xFFF2F2F7)else Color.Black
    val muted=Color(if(dark)0xFFAEAEB2 else 0x993C3C43)
    val title=stringResource(R.string.culinary_history)
    // The title handles its own long press as well as its tap, so a long press on the title opens
    // dish management even though the title also opens history.
    val historyGesture=if(onHistory==null)Modifier else Modifier.semantics{contentDescription=title}.combinedClickable(role=Role.Button,onLongClick=onManageDishes,onClick=onHistory)
    // The card-wide pointerInput is keyed on Unit and never restarts, so it reads the callback
    // through this state to call the current onManageDishes rather than the first one.
    val longPressEdit=rememberUpdatedState(onManageDishes)
    // Long-press anywhere on the card opens dish management.
    val steadyManage=if(onManageDishes==null)Modifier else Modifier.pointerInput(Unit){detectTapGestures(onLongPress={longPressEdit.value?.invoke()})}
    // steadyManage comes before the padding, so the padded border area also reacts to the long
    // press.
    Column(
        Modifier.fillMaxWidth()
            .then(cardShadow)
            .background(if(dark)Color(0xFF2C2C2E)else Color.White,cardShape)
            .border(0.7.dp,accent.copy(alpha=0.32f),cardShape)
            .then(steadyManage)
            .padding(6.7.dp,14.7.dp),
        Arrangement.spacedBy(8.dp),Alignment.Start
    ){
        Row(horizontalArrangement=Arrangement.spacedBy(6.dp),verticalAlignment=Alignment.CenterVertically){
            Text(
                dish.name,Modifier.weight(1f).then(historyGesture),
                style=TextStyle(ink,17.sp,FontWeight.Bold,fontFamily=storefrontFont,lineHeight=21.sp),
                overflow=TextOverflow.Ellipsis,maxLines=1
            )
            if(dish.meanRules>0)CulinaryMeanRules(dish.meanRules,dark,onMean)
            Text(
                dish.id,style=TextStyle(muted,17.sp,fontFamily=storefrontFont,lineHeight=21.sp),
                overflow=TextOverflow.Ellipsis,maxLines=1
            )
            // The day-photos button appears only when at least one check belongs to the Interim
            // slot.
            if(checks.any{it.slot==CulinarySlot.Interim}){
                val dayPhotos=stringResource(R.string.culinary_day_photos_open)
                Box(Modifier.size(28.dp).semantics{contentDescription=dayPhotos}.clickable(role=Role.Button,onClick=onDayPhotos),contentAlignment=Alignment.Center){
                    ReportGlyph('\uf767',accent,19)
                }
            }
            val stock=dish.stock
            // The spoken text is formatted by culinaryWeight, while the visible text strips
            // trailing zeros. For example, 12.500 shows "12.5", and a null stock shows a dash with
            // the unknown-stock description.
            val stockDescription=stock?.let{stringResource(R.string.culinary_stock,culinaryWeight(it))}?:stringResource(R.string.culinary_stock_unknown)
            Text(
                stock?.stripTrailingZeros()?.toPlainString()?:"—",
                Modifier.background(accent.copy(alpha=0.09f),RoundedCornerShape(8.dp))
                    .semantics{contentDescription=stockDescription}
                    .padding(7.dp,5.dp),
                style=TextStyle(ink,17.sp,FontWeight.SemiBold,fontFamily=storefrontFont,lineHeight=21.sp),
                maxLines=1
            )
        }
        Row(Modifier.fillMaxWidth(),Arrangement.spacedBy(2.dp),Alignment.Top){
            // Tiles follow the order of controls, and each takes weight 1f, so all share the row
            // width equally.
            for(item in controls){
                val badge=dish.shipmentBadges[item.slot]
                // When a slot has several checks, the last one wins. Drafts are matched against
                // the slot's wire value, not the slot itself. onShipment is built only when the
                // badge carries a quantity, which is the same condition the tile uses for its
                // quantity badge.
                CulinaryCheckpointTile(
                    Modifier.weight(1f),item,checks.lastOrNull{it.slot==item.slot},drafts.firstOrNull{it.slot==item.slot.wire},dish.shipments[item.slot],session,
                    offline=offline,dark=dark,accent=accent,muted=muted,model=model,
                    edit=onEdit?.let{edit->{edit(item.slot)}},view={onPhoto(item.slot)},manage=onManageDishes,
                    shipmentBadge=badge,
                    onShipment=badge?.takeIf{it.quantity!=null}?.let{shipmentAction(item.slot,it)},
                    mean=dish.intervalMeans[item.slot],meanAdjusted=item.slot in dish.adjustedMeans,onMean=onMean
                )
            }
        }
    }
}

/**
 * The mean-rules chip and adjusted-mean weight badges share these two colours, so they look alike.
 */
fun culinaryMeanRuleInk(dark:Boolean)=Color(if(dark)0xFFE2CCFF else 0xFF532A76)
fun culinaryMeanRuleFill(dark:Boolean)=Color(if(dark)0xFF392749 else 0xFFEFDFFB)

/**
 * Shows a small chip whose spoken description includes count; it is clickable only when onMean is
 * given.
 */
@Composable fun CulinaryMeanRules(count:Int,dark:Boolean,onMean:(()->Unit)?=null){
    val description=stringResource(R.string.culinary_mean_rules,count)
    val tint=culinaryMeanRuleInk(dark)
    val meanClick=if(onMean==null)Modifier else Modifier.clickable(role=Role.Button,onClick=onMean)
    Row(
        Modifier.background(culinaryMeanRuleFill(dark),RoundedCornerShape(7.dp))
            .semantics{contentDescription=description}
            .then(meanClick)
            .padding(5.dp,3.dp),
        Arrangement.spacedBy(3.dp),Alignment.CenterVertically
    ){
        ReportGlyph('\uf7dc',tint,12)
        Text(
            stringResource(R.string.culinary_mean_short),color=tint,fontSize=11.sp,fontWeight=FontWeight.Bold,
            fontFamily=storefrontFont,lineHeight=13.sp
        )
    }
}

@Composable fun CulinaryCheckpointTile(
    modifier:Modifier,control:CulinaryControl,check:CulinaryCheck?,draft:CulinaryDraft?,shipment:BigDecimal?,session:Session,offline:Boolean,dark:Boolean,
    accent:Color,muted:Color,model:SessionViewModel,edit:(()->Unit)?,view:()->Unit,
    history:CulinaryHistoryTile?=null,manage:(()->Unit)?=null,shipmentBadge:CulinaryShipmentBadgeData?=null,
    onShipment:(()->Unit)?=null,readOnlyCurrent:Boolean=false,
    mean:BigDecimal?=null,meanAdjusted:Boolean=false,onMean:(()->Unit)?=null
){
    val stockRequired=control.slot.stockRequired
    // Stock comes from the history checkpoint, otherwise from the draft's text parsed as a
    // decimal, otherwise from the check. Unparseable or negative values become null. A draft stock
    // of "-1" counts as missing, while "0" counts as zero stock.
    val stock=(if(history!=null)history.checkpoint?.stock else if(draft!=null)draft.stock?.toBigDecimalOrNull() else check?.stock)?.takeIf{it.signum()>=0}
    val zeroStock=stock?.signum()==0
    // A draft flagged reset contributes no local photo.
    val photoDraft=draft?.takeUnless{it.reset}?.localPhoto
    // A draft's saved photo counts only if the draft has hasPhoto set and the name is not blank.
    val savedPhoto=if(history!=null)history.checkpoint?.photo
        else if(draft!=null)draft.photo.takeIf{draft.hasPhoto&&it.isNotBlank()}
        else check?.photo
    // Outside history, the check's thumbnail is used only when the saved photo is the check's own
    // photo. This keeps a draft with a different photo from showing the check's old thumbnail.
    val thumbnail=if(history==null)check?.thumbnail?.takeIf{savedPhoto!=null&&savedPhoto==check?.photo}
        else history.checkpoint?.thumbnail
    val hasPhoto=photoDraft!=null||savedPhoto!=null
    val pending=draft!=null
    val conflict=draft?.conflictsWith(check)==true
    // Correcting needs an edit callback and a capturable control. It then applies when there is a
    // conflict, no check yet, a versioned check, or a check marked noDeliveryOnly.
    val correctable=edit!=null&&control.canCapture&&(conflict||check==null||check.version!=null||check.noDeliveryOnly)
    // History tiles read the no-delivery flag only from their checkpoint. Current tiles read it
    // only from the check.
    val noWeighing=history?.checkpoint?.noDelivery==true||(history==null&&check?.noDelivery==true)
    // This is false only for a read-only current tile with no photo, thumbnail or no-delivery
    // mark; a history tile then gets no view action.
    val emptyCurrentViewAction=!readOnlyCurrent||hasPhoto||thumbnail!=null||noWeighing
    // A history tile with something to show opens the photo. Otherwise a correctable tile edits. A
    // tile with no photo, or with a conflict, gets no tap action. Any other tile opens the photo.
    val action=history?.takeIf{emptyCurrentViewAction}?.let{view}
        ?:if(correctable)edit else if(!hasPhoto||conflict)null else view
    // When a tap edits and a photo exists, a double tap opens the photo instead.
    val alternateView=if(correctable&&hasPhoto)view else null
    // The description follows the same precedence as the action: history first, then edit, then
    // view, then a plain time label.
    val description=when{
        history!=null->stringResource(R.string.culinary_history_photo,history.date,control.time)
        correctable->stringResource(R.string.culinary_edit_check,control.time)
        action!=null->stringResource(R.string.culinary_photo_for_time,control.time)
        else->stringResource(R.string.culinary_checkpoint_time,control.time)
    }
    val inactiveTint=Color(if(dark)0xFFFFBB5C else 0xFF9C4B0B)
    val activeTint=Color(if(dark)0xFFFF827B else 0xFFBC2925)
    // Conflicts and empty stock win over the completed, started and idle tints.
    fun status(done:Boolean)=when{
        zeroStock||conflict->inactiveTint
        done->accent
        control.started->activeTint
        else->muted
    }
    // A conflict is never done. With stockRequired, the tile needs stock plus either zero stock or
    // a photo; without it, a photo or zero stock is enough. For example, stockRequired with stock
    // 3.2 and no photo is not done.
    val done=!conflict&&(if(stockRequired)stock!=null&&(zeroStock||hasPhoto)else hasPhoto||zeroStock)
    // The tile needs attention on a conflict, or when it is not done yet has either a photo or,
    // for stockRequired slots, an entered stock. For example, stock 3.2 with no photo needs
    // attention, while an untouched tile does not.
    val needsAttention=conflict||!(done||!hasPhoto&&(!stockRequired||stock==null))
    // The attention and zero-stock cases both force the inactive tint, whatever done says.
    val statusTint=if(!needsAttention&&!zeroStock)status(done)else inactiveTint
    val highlighted=control.started||needsAttention||done
    val tileShape=RoundedCornerShape(10.dp)
    val stroke=if(stockRequired)1.4.dp else 1.dp
    val showStock=stockRequired||stock!=null
    val shipmentEntitlements by session.culinaryAccess.collectAsStateWithLifecycle()
    // The trial weight shows only when the session entitlements allow viewing it.
    val trialBadge=shipmentBadge?.trial?.takeIf{shipmentEntitlements.viewTrial}
    val quantityBadge=shipmentBadge?.takeIf{it.quantity!=null}
    val shipmentQuantity=quantityBadge?.quantity?:shipment
    // The top badge prefers the badge quantity, then the raw shipment, then the history mean, then
    // the passed mean.
    val displayedMean=shipmentQuantity?:history?.mean?:mean
    val draftDescription=stringResource(R.string.culinary_draft)
    val openPhotoAction=stringResource(R.string.culinary_open_photo)
    val noDelivery=stringResource(R.string.culinary_no_delivery)
    val prompt=LocalViewConfiguration.current
    // The config is rebuilt only when the platform view configuration changes.
    val tileTiming=remember(prompt){GestureConfig(prompt)}
    val activate=rememberUpdatedState(action)
    val alternateAction=rememberUpdatedState(alternateView)
    val editAction=rememberUpdatedState(manage)
    val thumbnailBitmap=culinaryPhotoThumbnail(session,photoDraft,savedPhoto,thumbnail,offline,320,model)
    // The longer double-tap wait applies only to tiles that have a double-tap action. Other tiles
    // keep the platform timing, so their single taps are not delayed further.
    CompositionLocalProvider(LocalViewConfiguration provides if(alternateView==null)prompt else tileTiming){
        BoxWithConstraints(modifier){
            // The gesture restarts only when a double-tap or long-press handler appears or
            // disappears. A null onDoubleTap lets a tap fire without waiting for a possible second
            // tap.
            val tapAction=if(action==null&&manage==null)Modifier else Modifier.pointerInput(alternateView!=null,manage!=null){
                detectTapGestures(
                    onDoubleTap=if(alternateView!=null){_->alternateAction.value?.invoke()}else null,
                    onLongPress=if(manage!=null){_->editAction.value?.invoke()}else null,
                    onTap={activate.value?.invoke()}
                )
            }
            val tileShadow=if(highlighted)Modifier.dropShadow(tileShape,Shadow(7.dp,statusTint.copy(alpha=0.14f)))else Modifier
            // The tile height is 1.24 times its width; a 60dp-wide tile is 74.4dp tall.
            Box(
                Modifier.fillMaxWidth().height(maxWidth*1.24f).then(tileShadow)
                    .background(statusTint.copy(alpha=0.1f),tileShape).border(stroke,statusTint.copy(alpha=0.46f),tileShape).then(tapAction)
                    .semantics{
                        contentDescription=if(noWeighing)"$description. $noDelivery."else description
                        if(action!=null){
                            role=Role.Button
                            onClick{action();true}
                        }
                        if(alternateView!=null)customActions=listOf(CustomAccessibilityAction(openPhotoAction){alternateView();true})
                    }
                    .padding(stroke)
            ){
                if(noWeighing)CulinaryNoDeliveryMark(Modifier.align(Alignment.TopEnd).padding(2.dp).zIndex(1f))
                val pendingSemantics=if(pending)Modifier.semantics{contentDescription=draftDescription}else Modifier
                // Glyph precedence is conflict, then pending draft, then photo, then empty.
                val glyph=when{
                    conflict->'\uf660'
                    pending->'\uf8c6'
                    hasPhoto->'\uf3f6'
                    else->'\uf3f5'
                }
                if(thumbnailBitmap!=null){
                    Image(thumbnailBitmap,null,Modifier.matchParentSize().padding(stroke).clip(RoundedCornerShape(9.dp)),contentScale=ContentScale.Crop)
                    // Over a thumbnail, a glyph is drawn only for pending or conflicting tiles, on
                    // an opaque chip so it stays readable.
                    if(pending||conflict){
                        Box(
                            Modifier.align(Alignment.Center).then(pendingSemantics)
                                .background(if(dark)Color.Black else Color.White,RoundedCornerShape(5.dp))
                                .padding(2.dp)
                        ){
                            ReportGlyph(glyph,status(hasPhoto),14)
                        }
                    }
                }else{
                    Box(
                        Modifier.matchParentSize().padding(
                            top=if(trialBadge!=null&&displayedMean!=null)33.dp else if(displayedMean!=null)25.dp else if(trialBadge!=null)14.dp else 0.dp,
                            bottom=if(showStock)25.dp else 0.dp
                        ),
                        contentAlignment=Alignment.Center
                    ){
                        Box(pendingSemantics){
                            ReportGlyph(glyph,status(hasPhoto),21)
                        }
                    }
                }
                if(showStock){
                    // checkpointWeight rounds the stock to two places before formatting.
                    val amount=stock?.let{checkpointWeight(it)}?:"—"
                    val stockDescription=stock?.let{stringResource(R.string.culinary_quantity,amount)}?:stringResource(R.string.culinary_stock_unknown)
                    val tint=status(stock!=null)
                    // A present stock on a stockRequired slot gets a fixed green number colour
                    // instead of the status tint.
                    val number=if(stockRequired&&stock!=null)Color(if(dark)0xFF90DEA7 else 0xFF176139)else tint
                    CulinaryWeightBadge(
                        Modifier.align(Alignment.BottomCenter).padding(2.dp,3.dp),
                        amount,if(noWeighing)null else "кг",stockDescription,dark,tint,number
                    )
                }
                // The trial weight stands alone only when no mean badge exists; otherwise the mean
                // badge draws it inside itself.
                if(trialBadge!=null&&displayedMean==null)
                    CulinaryTrialWeight(trialBadge.quantity,dark,Modifier.align(Alignment.TopCenter).padding(2.dp,2.dp),true)
                if(displayedMean!=null){
                    val amount=checkpointWeight(displayedMean)
                    val meanDescription=if(shipmentQuantity==null)stringResource(R.string.culinary_history_mean,amount)
                        else stringResource(R.string.culinary_history_shipment,amount)
                    val colors=kitchenColors(dark)
                    // Without a quantity badge the tint is accent; with one, the tint depends on
                    // whether the shipment is locked now.
                    val tint=if(quantityBadge==null)accent else if(quantityBadge.lockedNow())colors.shipmentLocked else colors.shipment
                    // Number colour precedence is an editor present (warning), then a positive
                    // preorder, then the badge tint, then plain means in accent. Raw shipments use
                    // a fixed blue.
                    val number=when{
                        quantityBadge?.editor!=null->colors.warning
                        quantityBadge!=null&&quantityBadge.preorder.signum()>0->colors.preorder
                        quantityBadge!=null->tint
                        shipmentQuantity==null->accent
                        dark->Color(0xFF8BC8FF)
                        else->Color(0xFF155CA7)
                    }
                    CulinaryWeightBadge(
                        Modifier.align(Alignment.TopCenter).padding(2.dp,3.dp),
                        amount,if(shipmentQuantity==null)null else "кг",meanDescription,dark,tint,number,
                        if(shipmentQuantity==null)stringResource(R.string.culinary_mean_short)else null,
                        if(shipmentQuantity==null)onMean else onShipment,
                        if(trialBadge==null)22.dp else 19.dp,
                        trialBadge,
                        shipmentQuantity==null&&(history?.meanAdjusted?:meanAdjusted)
                    )
                }
            }
        }
    }
}

@Composable fun CulinaryTrialWeight(weight:BigDecimal?,dark:Boolean,modifier:Modifier=Modifier,compact:Boolean=false){
    // Compact mode rounds to two places and full mode to three, both HALF_UP. For example, 1.2345
    // becomes 1.23 compact and 1.235 full.
    val quantity=weight?.setScale(if(compact)2 else 3,RoundingMode.HALF_UP)?.let{culinaryWeight(it)}
    val plain=quantity?.let{stringResource(R.string.culinary_quantity,it)}?:"—"
    // A null weight shows a dash and speaks the unavailable text.
    val value=quantity?.let{stringResource(R.string.culinary_trial_value,plain)}?:stringResource(R.string.culinary_trial_unavailable)
    Text(
        plain,modifier.semantics{contentDescription=value},
        color=Color(if(dark)0xFFFFA9CB else 0xFFA11B57),
        fontSize=(if(compact)11 else 13).sp,fontWeight=FontWeight.Bold,
        lineHeight=(if(compact)12 else 15).sp,
        overflow=TextOverflow.Ellipsis,maxLines=1
    )
}

/**
 * Rounds HALF_UP to two places before formatting, so 2.345 becomes "2.35".
 */
fun checkpointWeight(value:BigDecimal):String=culinaryWeight(value.setScale(2,RoundingMode.HALF_UP))

@Composable fun CulinaryWeightBadge(
    modifier:Modifier,amount:String,unit:String?,description:String,dark:Boolean,tint:Color,number:Color,
    prefix:String?=null,tap:(()->Unit)?=null,height:Dp=22.dp,trial:CulinaryTrialWeightData?=null,
    adjustedMean:Boolean=false
){
    val shape=RoundedCornerShape(5.dp)
    // An adjusted mean replaces both the tint and the fill with the mean-rule colours, and the
    // amount span uses them too.
    val amountColor=if(adjustedMean)culinaryMeanRuleInk(dark)else tint
    val base=if(dark)Color.Black else Color.White
    // The background is fully opaque when a trial weight is embedded, and slightly translucent
    // otherwise.
    val background=if(adjustedMean)culinaryMeanRuleFill(dark)else if(trial==null)base.copy(alpha=0.94f)else base
    Column(modifier.fillMaxWidth().clip(shape).background(background,shape).border(1.dp,amountColor.copy(alpha=0.4f),shape)
        .semantics{contentDescription=description}.then(if(tap==null)Modifier else Modifier.clickable(role=Role.Button,onClick=tap))
        .padding(horizontal=1.dp),
        Arrangement.Top,Alignment.CenterHorizontally){
        trial?.let{CulinaryTrialWeight(it.quantity,dark,Modifier.padding(top=1.dp),true)}
        Box(Modifier.fillMaxWidth().height(height),Alignment.Center){
            Text(
                buildAnnotatedString{
                    if(prefix!=null)withStyle(SpanStyle(fontSize=11.sp)){append("$prefix ")}
                    withStyle(SpanStyle(color=if(adjustedMean)amountColor else number)){append(amount)}
                    unit?.let{withStyle(SpanStyle(fontSize=11.sp)){append(" $it")}}
                },
                autoSize=TextAutoSize.StepBased(8.sp,16.sp,0.25.sp),
                maxLines=1,
                style=TextStyle(amountColor,16.sp,FontWeight.Bold,fontFamily=storefrontFont,lineHeight=19.sp)
            )
        }
    }
}

// Keeps the platform settings but waits longer for a second tap.
private class GestureConfig(
    private val base:ViewConfiguration
):ViewConfiguration by base{
    /**
     * With a double-tap handler installed, a single tap fires only after this 450 ms wait passes
     * without a second tap.
     */
    override val doubleTapTimeoutMillis=450L
}
