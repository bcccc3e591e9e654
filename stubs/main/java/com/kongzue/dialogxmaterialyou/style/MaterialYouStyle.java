package com.kongzue.dialogxmaterialyou.style;

import com.kongzue.dialogx.style.MaterialStyle;

/**
 * Stand-in for DialogX's MaterialYou style library, which no registry here serves: the app sets it as
 * DialogX's global style, and this plain stand-in draws dialogs in DialogX's own Material style.
 */
public class MaterialYouStyle extends MaterialStyle {
}
