/*
 * Renders the mobile sign-in screen: a branded header, then a card with username and password
 * fields, an error line and a submit button, all centred and scrollable above the keyboard.
 * MobileSignInScreen holds the field text and the empty-field flag locally, reads the busy state
 * and server message from the SignIn screen state, and hands the credentials to the signIn
 * callback. SignInHeader draws the logo and titles from OrganizationBranding, falling back to
 * OrganizationLock values and string resources. SignInField is the shared text-field shell both
 * inputs use, with a leading glyph, a placeholder and an optional trailing slot.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Font family for the titles and the header; body text, hints and the button label use
 * storefrontFont instead.
 */
private val signInFont = FontFamily(Font(R.font.montserrat_regular))

@Composable
fun MobileSignInScreen(
    screen: SessionScreen.SignIn,
    insets: PaddingValues,
    branding: OrganizationBranding?,
    signIn: (String, String) -> Unit,
) {
    // The colour set is derived once from the theme and the optional branding, and is passed down
    // to the header and to both fields.
    val colors = SignInColors(artDarkTheme(), branding)
    val settings = LocalMobileSettings.current
    // A saved accent is used only if its id matches the "appearance_accent" setting and is not
    // "blue". For example, a setting of "blue" or an unknown id falls through to the branding
    // primary colour, or to SignInBlue when there is no branding.
    val accent = mobileAccents
        .firstOrNull { it.id == settings["appearance_accent"] && it.id != "blue" }
        ?.let { Color(it.color) }
        ?: Color(branding?.primary ?: SignInBlue)
    val focusManager = LocalFocusManager.current
    // Keying on usernameHint makes the saved username reset to the new hint whenever the hint
    // changes, while it still survives recreation for the same hint.
    var username by rememberSaveable(screen.usernameHint) { mutableStateOf(screen.usernameHint ?: "") }
    // The password, its visibility and the error flag use plain remember, so they are not written
    // to saved state and start over empty after recreation.
    var password by remember { mutableStateOf("") }
    var passwordVisible by remember { mutableStateOf(false) }
    var emptyFieldsError by remember { mutableStateOf(false) }
    // This one handler serves both the keyboard Done action and the button, so both paths apply
    // the same checks.
    val submit: () -> Unit = submit@{
        // Repeated taps while a request is in flight are ignored here, as well as by the disabled
        // controls.
        if (screen.isBusy) return@submit
        // A whitespace-only username counts as empty, but any non-empty password passes. The
        // username is sent untrimmed.
        emptyFieldsError = username.isBlank() || password.isEmpty()
        if (emptyFieldsError) return@submit
        // Focus is cleared before the callback so the keyboard closes while the request runs.
        focusManager.clearFocus()
        signIn(username, password)
    }

    // imePadding is applied after the system insets so the centred content is pushed above the
    // on-screen keyboard.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.background)
            .padding(insets)
            .imePadding(),
        contentAlignment = Alignment.Center,
    ) {
        // widthIn comes before fillMaxWidth, so the column fills the screen on phones but stops at
        // 516dp on wide displays. verticalScroll keeps the card reachable on short screens or when
        // the keyboard is open.
        Column(
            modifier = Modifier
                .widthIn(max = 516.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 28.dp, vertical = 24.dp),
        ) {
            SignInHeader(colors, branding)
            Spacer(Modifier.height(44.dp))
            // The shadow is declared before the background so it is drawn beneath the rounded
            // card.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .dropShadow(
                        RoundedCornerShape(20.dp),
                        Shadow(radius = 20.dp, color = colors.shadow, offset = DpOffset(0.dp, 8.dp)),
                    )
                    .background(colors.card, RoundedCornerShape(20.dp))
                    .padding(24.dp),
            ) {
                Text(
                    stringResource(R.string.login_title),
                    modifier = Modifier.semantics { heading() },
                    color = colors.ink,
                    fontSize = 20.sp,
                    lineHeight = 24.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = signInFont,
                )
                Spacer(Modifier.height(8.dp))
                // With an organization lock, the example login is built from the organization
                // code. The same string serves as both the hint text and the username placeholder.
                val loginExample = if (OrganizationLock.active) {
                    stringResource(R.string.organization_login_example, OrganizationLock.code)
                } else {
                    stringResource(R.string.login_example)
                }
                // The organization hint takes two format arguments (label and example), while the
                // default hint takes only the example. The branches must stay paired with their
                // resources.
                val hintRes = if (OrganizationLock.active) R.string.organization_login_hint else R.string.login_hint
                Text(
                    if (OrganizationLock.active) stringResource(hintRes, OrganizationLock.label, loginExample) else stringResource(hintRes, loginExample),
                    color = colors.secondary,
                    fontSize = 13.sp,
                    lineHeight = 16.sp,
                    fontFamily = storefrontFont,
                )
                Spacer(Modifier.height(20.dp))
                SignInField(
                    text = username,
                    edit = { username = it },
                    label = R.string.username,
                    placeholder = loginExample,
                    icon = '\uf47e',
                    colors = colors,
                    enabled = !screen.isBusy,
                    accent = accent,
                    options = KeyboardOptions(autoCorrectEnabled = false, imeAction = ImeAction.Next),
                    actions = KeyboardActions(onNext = { focusManager.moveFocus(FocusDirection.Next) }),
                )
                Spacer(Modifier.height(14.dp))
                // The password field always shows a placeholder equal to its label string. Done on
                // the keyboard submits directly.
                SignInField(
                    text = password,
                    edit = { password = it },
                    label = R.string.password,
                    placeholder = stringResource(R.string.password),
                    icon = '\uf4c9',
                    colors = colors,
                    enabled = !screen.isBusy,
                    accent = accent,
                    options = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                    actions = KeyboardActions(onDone = { submit() }),
                    transformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
                    trailing = {
                        val toggleLabel = stringResource(
                            if (passwordVisible) R.string.login_hide_password else R.string.login_show_password,
                        )
                        Box(
                            modifier = Modifier
                                .width(42.dp)
                                .heightIn(min = 44.dp)
                                .semantics { contentDescription = toggleLabel }
                                .clickable(enabled = !screen.isBusy, role = Role.Button) { passwordVisible = !passwordVisible },
                            contentAlignment = Alignment.Center,
                        ) {
                            // The glyph switches with passwordVisible. It is drawn in the tertiary
                            // colour at size 18, like the leading field icons.
                            ReportGlyph(
                                if (passwordVisible) '\uf662' else '\uf424',
                                colors.tertiary,
                                18,
                            )
                        }
                    },
                )

                (if (emptyFieldsError) R.string.login_empty_fields else screen.message)?.let { messageRes ->
                    Text(
                        if (messageRes == R.string.organization_login_restricted) {
                            // Only the restricted-login message needs the organization label and
                            // code as format arguments. The local empty-fields error takes
                            // precedence over any server message.
                            stringResource(
                                messageRes,
                                OrganizationLock.label,
                                OrganizationLock.code,
                            )
                        } else {
                            // Every other message, including the empty-fields one, is formatted
                            // without arguments.
                            stringResource(messageRes)
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 16.dp),
                        color = Color(SignInDanger),
                        fontSize = 14.sp,
                        lineHeight = 17.sp,
                        textAlign = TextAlign.Center,
                        fontFamily = storefrontFont,
                    )
                }
                // While busy, the button turns to the tertiary colour, stops accepting clicks and
                // shows a spinner instead of its label. Clipping before background and clickable
                // keeps the fill and the ripple inside the rounded corners.
                Spacer(Modifier.height(24.dp))
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(if (screen.isBusy) colors.tertiary else accent)
                        .clickable(enabled = !screen.isBusy, role = Role.Button, onClick = submit)
                        .heightIn(min = 52.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    if (screen.isBusy) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            strokeWidth = 2.dp,
                            color = Color.White,
                        )
                    } else {
                        Text(
                            stringResource(R.string.sign_in),
                            color = Color.White,
                            fontSize = 16.sp,
                            lineHeight = 20.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = storefrontFont,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws the logo tile and three centred text lines. Branding values override resource strings one
 * by one, so a branding with only appName still uses the default chain title and subtitle.
 */
@Composable
private fun SignInHeader(colors: SignInColors, branding: OrganizationBranding?) {
    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        val logoShape = RoundedCornerShape(30.dp)
        // The name is chosen in this order: the branding app name, then the locked organization
        // label, then the app name resource.
        val enterpriseName = branding?.appName ?: if (OrganizationLock.active) OrganizationLock.label else stringResource(R.string.app_name)
        // Without branding the header uses its own fallback accent, separate from SignInBlue, so
        // the logo shadow and the button accent can differ.
        val brandAccent = Color(branding?.primary ?: 0xFF4A90D9)
        // The shadow comes before clip so it spreads outside the rounded logo instead of being cut
        // off by it.
        val logoShadowModifier = Modifier
            .size(120.dp)
            .dropShadow(
                logoShape,
                Shadow(radius = 30.dp, color = brandAccent.copy(alpha = 0.25f), offset = DpOffset(0.dp, 12.dp)),
            )
            .clip(logoShape)
        // A locked organization gets a gradient tile with its first letter instead of the bundled
        // logo. An empty name yields an empty string from take(1), which leaves a blank tile.
        if (OrganizationLock.active) {
            Box(
                modifier = logoShadowModifier
                    .background(
                        Brush.linearGradient(
                            listOf(
                                brandAccent,
                                brandAccent.copy(alpha = 0.7f),
                            ),
                        ),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = enterpriseName.take(1).uppercase(),
                    color = Color.White,
                    fontSize = 54.sp,
                    lineHeight = 65.sp,
                    fontWeight = FontWeight.ExtraBold,
                    fontFamily = signInFont,
                )
            }
        } else {
            // The logo is decorative, so it has no content description. The enterprise name below
            // carries the heading semantics.
            Image(
                painterResource(R.drawable.login_logo),
                contentDescription = null,
                modifier = logoShadowModifier,
                contentScale = ContentScale.Crop,
            )
        }
        // The chain title sits above the enterprise name, and the subtitle sits below it.
        Spacer(Modifier.height(28.dp))
        Text(
            branding?.chainTitle ?: stringResource(R.string.login_chain),
            color = colors.secondary,
            fontSize = 16.sp,
            lineHeight = 19.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            fontFamily = signInFont,
        )
        Spacer(Modifier.height(4.dp))
        Text(
            enterpriseName,
            modifier = Modifier.semantics { heading() },
            color = colors.ink,
            fontSize = 36.sp,
            lineHeight = 43.sp,
            fontWeight = FontWeight.ExtraBold,
            letterSpacing = 2.sp,
            textAlign = TextAlign.Center,
            fontFamily = signInFont,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            branding?.subtitle ?: stringResource(R.string.login_subtitle),
            color = colors.tertiary,
            fontSize = 14.sp,
            lineHeight = 17.sp,
            textAlign = TextAlign.Center,
            fontFamily = storefrontFont,
        )
    }
}

/**
 * A single-line BasicTextField with no visible label: the label resource becomes its content
 * description, and the placeholder stands in for the label on screen.
 */
@Composable
private fun SignInField(
    text: String,
    edit: (String) -> Unit,
    label: Int,
    placeholder: String,
    icon: Char,
    colors: SignInColors,
    enabled: Boolean,
    accent: Color,
    options: KeyboardOptions,
    actions: KeyboardActions,
    transformation: VisualTransformation = VisualTransformation.None,
    trailing: @Composable (() -> Unit)? = null,
) {
    // The label is resolved here because stringResource cannot be called inside the semantics
    // lambda.
    val fieldLabel = stringResource(label)
    // One text style is shared by the input and the placeholder, so they line up, and the
    // placeholder only changes colour.
    val textStyle = TextStyle(
        color = colors.ink,
        fontSize = 16.sp,
        lineHeight = 19.sp,
        fontFamily = storefrontFont,
    )
    // Disabling the field while busy blocks edits mid-request. The cursor takes the accent colour
    // so it matches the submit button.
    BasicTextField(
        value = text,
        onValueChange = edit,
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.field, RoundedCornerShape(14.dp))
            .semantics { contentDescription = fieldLabel },
        enabled = enabled,
        singleLine = true,
        textStyle = textStyle,
        keyboardOptions = options,
        keyboardActions = actions,
        visualTransformation = transformation,
        cursorBrush = SolidColor(accent),
        decorationBox = { field ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ReportGlyph(icon, colors.tertiary, 18)
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = 12.dp, vertical = 16.dp),
                ) {
                    // The placeholder is stacked under field() in the same padded box, so it
                    // occupies the input's exact position and hides once any character is typed.
                    if (text.isEmpty()) {
                        Text(placeholder, style = textStyle.copy(color = colors.placeholder))
                    }
                    // The decoration box has to place the inner field; leaving this call out would
                    // render no editable text.
                    field()
                }
                // The optional trailing content, such as the password toggle, sits after the
                // weighted box at the row's end, with no extra padding.
                trailing?.invoke()
            }
        },
    )
}

/**
 * Fallback accent for the cursor and the submit button when neither a settings accent nor a
 * branding colour applies.
 */
private const val SignInBlue: Long = 0xFF007AFF
/**
 * Colour for the error line under the password field.
 */
private const val SignInDanger: Long = 0xFFFF453A
