package com.fenmeren.shared.main;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

/**
 * @brief Несколько вспомогательных методов, связанных с картинками
 * 
 */
public final class Utils
{
   /**
    * @brief       Получение соответствующего названию drawable идентификатора по его имени
    * @param ctx   Контекст (существенен для конкретных случаев)
    * @param name  Имя (без расширения и путей поиска) соответствующей картинки
    * @return      -1 в случае исключения, 0 если картинка не найдена, положительный идентификатор в случае успеха
    */
   public static final int imageId(final Context ctx, final String name)
   {
      // -1 is kept only when getIdentifier throws; an unknown name gives 0.
      int ret = -1;
      try
      {
         ret = ctx.getResources().getIdentifier(name, "drawable", ctx.getPackageName());
      }
      catch (Throwable e)
      {
      }
      return ret;
   }
   /**
    * @brief               Установка изображения виджета без изменения его видимости
    * @param image_view    Соответствующий виджет
    * @param drawable_name Соответствующее имя
    */
   public static final void setImage(final ImageView image_view, final String drawable_name)
   {
      setImage(image_view, drawable_name, false);
   }
   /**
    * @brief               Соответствующая установка видимости и изображения виджета
    * @param image_view    Соответствующий виджет
    * @param drawable_name Соответствующее имя
    * @param gone_when_not_found     Если true, виджет становится видимым (View.VISIBLE) при найденном изображении
    *                      и убирается (View.GONE) при его отсутствии; иначе видимость не меняется.
    */
   public static final void setImage(final ImageView image_view, final String drawable_name, final boolean gone_when_not_found)
   {
      if ((image_view != null))
      {
         final int drawable_id = Utils.imageId(image_view.getContext(), drawable_name);
         // Only positive ids are valid, so both -1 and 0 end up in the else branch.
         if ((drawable_id > 0))
         {
            image_view.setImageResource(drawable_id);
            if (gone_when_not_found)
               image_view.setVisibility(View.VISIBLE);
         }
         else
         {
            if (gone_when_not_found)
               image_view.setVisibility(View.GONE);
            // The old picture is cleared so a reused row does not show the previous image.
            image_view.setImageDrawable(null);
         }
      }
   }
}
